/*
 * Robolectric tests drive the azkar home grid and the category detail screen through clicks, then
 * check both the views and the values SettingsStore holds afterwards. Every test starts its
 * activity with setup(), so stored values a test depends on are written before the activity is
 * built and read back after clicks. The row helper draws a fresh adapter row, and the detail
 * helper opens AzkarDetail with the three category extras.
 */
package com.valnozo.Azkar

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Adapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.valnozo.AppTestRunner
import com.valnozo.Azkar.adapter.AzkarDetailAdapter
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.model.AzkarModel
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class AzkarTest {
    /**
     * One application context serves both the activities and the SettingsStore calls, so both see
     * the same stored values.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing null as the recycled view makes the adapter build a new row on every call, so the
     * effect of a click is checked by drawing the row again rather than by reading the clicked
     * view.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    /**
     * setup() runs create, start and resume, so the extras have already been read when the
     * activity is returned.
     */
    private fun detail(index: Int, id: Int, name: String) = Robolectric.buildActivity(AzkarDetail::class.java,
        Intent(app, AzkarDetail::class.java).putExtra(Constants.catIndex, index).putExtra(Constants.catId, id)
            .putExtra(Constants.catName, name)).setup().get()

    @Test
    fun homeShowsCategoriesSizesThemAndOpensOne() {
        val home = Robolectric.buildActivity(AzkarHome::class.java).setup().get()
        val grid = home.findViewById<GridView>(R.id.grid)
        // The grid holds 12 categories, and position 0 is labelled with the morning azkar.
        assertEquals(12, grid.adapter.count)
        assertEquals("أذكار الصباح", grid.adapter.getView(0, null, grid).findViewById<TextView>(R.id.text).text.toString())

        // Size steps of 5 between 110 and 500; reset gives the default.
        home.findViewById<RelativeLayout>(R.id.plus).performClick()
        // One press up from the starting size gives 115.
        assertEquals("115", SettingsStore.getAzkarHomeFontSize(app))
        home.findViewById<RelativeLayout>(R.id.minus).performClick()
        // From 115 the first press gives 110 and the second stays at 110, the floor.
        home.findViewById<RelativeLayout>(R.id.minus).performClick()
        assertEquals("110", SettingsStore.getAzkarHomeFontSize(app))
        SettingsStore.setAzkarHomeFontSize(app, "498")
        // 498 plus a step of 5 would be 503, so the value is capped at 500.
        home.findViewById<RelativeLayout>(R.id.plus).performClick()
        assertEquals("500", SettingsStore.getAzkarHomeFontSize(app))
        home.findViewById<RelativeLayout>(R.id.reset).performClick()
        assertEquals(SettingsStore.defaultAzkarHomeFontSize, SettingsStore.getAzkarHomeFontSize(app))

        // Position 1 opens the detail with catIndex 1 and catId 2, so here the id is one more than
        // the position.
        grid.performItemClick(null, 1, 1)
        // nextStartedActivity takes the intent the shadow application recorded for the last
        // startActivity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AzkarDetail::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra(Constants.catIndex, -1))
        assertEquals(2, opened.getIntExtra(Constants.catId, -1))
        assertEquals("أذكار المساء", opened.getStringExtra(Constants.catName))
    }

    @Test
    fun detailCountsResetsSharesAndSteps() {
        // A non-zero count is stored first, so reading 0 after the screen opens shows that opening
        // clears it.
        SettingsStore.setZekrReadCount(app, 1, 4, 2)
        val screen = detail(0, 1, "أذكار الصباح")
        val list = screen.findViewById<ListView>(R.id.listView)
        assertEquals(5, list.adapter.count)
        // A fresh open starts every counter from 0.
        assertEquals(0, SettingsStore.getZekrReadCount(app, 1, 4))

        // The fourth zekr is said 3 times: taps count up to 3 and stop there.
        repeat(4) { row(list, 3).findViewById<View>(R.id.countParent).performClick() }
        assertEquals(3, SettingsStore.getZekrReadCount(app, 1, 4))
        // The label counts down to zero-padded "000" once the count reaches 3, and the reset
        // button brings it back to "003".
        assertEquals("000", row(list, 3).findViewById<TextView>(R.id.readCount).text.toString())
        row(list, 3).findViewById<ImageView>(R.id.reset).performClick()
        assertEquals("003", row(list, 3).findViewById<TextView>(R.id.readCount).text.toString())

        // A zekr missing from the database drops out when drawn; the rows after it, drawn before
        // it, then show their own texts.
        val models = (0 until 4).map { list.adapter.getItem(it) as AzkarModel }
        // The adapter gets five models, one with id 9999 placed second, and the screen's own
        // database helper.
        val gap = AzkarDetailAdapter(screen, arrayListOf(models[0], AzkarModel(9999, 1, 1, 0, 0), models[1], models[2], models[3]), screen.dbHelper)
        val zekr = { a: Adapter, p: Int -> a.getView(p, null, list).findViewById<TextView>(R.id.zekr).text.toString() }
        // Rows after the missing zekr are drawn first, then position 1, so dropping it happens
        // after later rows were already drawn.
        listOf(2, 3, 4, 1).forEach { zekr(gap, it) }
        // Once the missing zekr has been drawn it is removed, leaving four items.
        assertEquals(4, gap.count)
        // Positions 1 to 3 of both adapters must then show the same texts.
        assertEquals((1..3).map { zekr(list.adapter, it) }, (1..3).map { zekr(gap, it) })

        row(list, 0).findViewById<ImageView>(R.id.share).performClick()
        // The share button starts a chooser, and the text to share sits in the intent carried in
        // its EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("آية الكرسي"))
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("من قالها حين يصبح"))

        // Previous from the first category wraps to the last one; next comes back.
        screen.findViewById<ImageView>(R.id.preZekr).performClick()
        // Going back from index 0 lands on the last category, which holds 3 azkar.
        assertEquals("أدعية من القرآن", screen.findViewById<TextView>(R.id.zekrName).text.toString())
        assertEquals(3, list.adapter.count)
        screen.findViewById<ImageView>(R.id.nextZekr).performClick()
        assertEquals("أذكار الصباح", screen.findViewById<TextView>(R.id.zekrName).text.toString())
        assertEquals(5, list.adapter.count)
    }

    @Test
    fun detailPanelsHeartsAndTextSettings() {
        val screen = detail(0, 1, "أذكار الصباح")
        // The categories panel: a tap moves to that category.
        screen.findViewById<View>(R.id.titleZekr).performClick()
        val cats = screen.findViewById<ListView>(R.id.azkarList)
        // Opening the panel lists all 12 categories.
        assertEquals(12, cats.adapter.count)
        // A heart on a category that is not a favourite adds it.
        row(cats, 2).findViewById<ImageView>(R.id.heart).performClick()
        // The stored list ends with 3 after hearting row 2, so the category id there is one more
        // than the row.
        assertEquals("1,2,5,12,3", SettingsStore.getFavoriteAzkar(app))
        cats.performItemClick(null, 4, 4)
        // The panel closes after a delay, so the main looper is run 600 ms ahead before its
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.zekrCategories).visibility)
        assertEquals("الأذكار بعد السلام من الصلاة", screen.findViewById<TextView>(R.id.zekrName).text.toString())

        // The favourites panel: the current category first, then the others stored.
        screen.findViewById<ImageView>(R.id.favorites).performClick()
        val favs = screen.findViewById<ListView>(R.id.favoritesList)
        // The current category, id 5, is already stored, so it is shown once at the top, giving 5
        // rows for 5 stored ids.
        assertEquals(5, favs.adapter.count)
        assertEquals("الأذكار بعد السلام من الصلاة", row(favs, 0).findViewById<TextView>(R.id.zekrName).text.toString())
        // Taking the heart off another category drops it from the list and the store.
        row(favs, 1).findViewById<ImageView>(R.id.heart).performClick()
        assertEquals(4, favs.adapter.count)
        // Row 1 held id 1. The store is rewritten in list order with the current category first
        // and a comma after each id.
        assertEquals("5,2,12,3,", SettingsStore.getFavoriteAzkar(app))
        favs.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // After removal, row 1 holds id 2, the evening azkar.
        assertEquals("أذكار المساء", screen.findViewById<TextView>(R.id.zekrName).text.toString())

        // Text settings.
        screen.findViewById<ImageView>(R.id.settings).performClick()
        screen.findViewById<ImageView>(R.id.fontPlus).performClick()
        assertEquals("31", SettingsStore.getZekrFontSize(app))
        val list = screen.findViewById<ListView>(R.id.listView)
        val zekr = { row(list, 1).findViewById<TextView>(R.id.zekr) }
        // textSize is in pixels, and dividing by scaledDensity turns it back into sp.
        assertEquals(31f, zekr().textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        screen.findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = false
        assertFalse(SettingsStore.getZekrFontDiacritics(app))
        // Row 1 of the evening category then starts with the text without marks.
        assertTrue(zekr().text.startsWith("أمسينا وأمسى الملك"))
        // Bold is on by default; turning it off draws the rows plain.
        screen.findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        assertFalse(SettingsStore.getZekrFontBold(app))
        // Bold can come from the typeface or from fake bold on the paint, so both must be off.
        assertFalse(zekr().let { it.typeface.isBold || it.paint.isFakeBoldText })
    }

    @Test
    fun detailWithoutACategoryCloses() {
        val screen = Robolectric.buildActivity(AzkarDetail::class.java, Intent(app, AzkarDetail::class.java)).setup().get()
        // Without category extras the screen finishes as soon as it is created.
        assertTrue(screen.isFinishing)
    }
}
