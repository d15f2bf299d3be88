/*
 * Tests the dream dictionary screens. DreamsHome switches language, turns books on and off in
 * SettingsStore and launches DreamsList by letter or keyword; DreamsList shows matching titles
 * from dreams.db in pages of 20; DreamTafsir shows one title per page with an interpretation per
 * book, shares it and returns home. Lists load in the background, so each check first waits until
 * registeredFragments holds the page it reads. Language extra 1 goes with Arabic and 2 with
 * English. Some tests add rows to dreams.db with raw SQL after DreamsDbHelper has created it.
 */
package com.valnozo.dreams

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.dreams.database.DreamsDbHelper
import com.valnozo.dreams.model.DreamModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import com.valnozo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class DreamsTest {
    /**
     * Taken once per test instance; JUnit builds a new instance for every test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Puts one search extra, "letter" or "keyword", and the language on the intent; the wait ends
     * on the first page fragment or on the no-dreams note, so a search with no result does not
     * time out.
     */
    private fun openList(extra: String, term: String, language: Int): DreamsList {
        val intent = Intent(app, DreamsList::class.java).putExtra(extra, term).putExtra("selectedLanguage", language)
        val list = Robolectric.buildActivity(DreamsList::class.java, intent).setup().get()
        waitFor("the dreams") { list.registeredFragments.get(0) != null || list.findViewById<View>(R.id.noDreams).visibility == View.VISIBLE }
        return list
    }

    /**
     * Reads the dream text of every row on the given page, inflating each row fresh from that
     * page's adapter.
     */
    private fun titles(list: DreamsList, page: Int): List<String> {
        val rows = list.registeredFragments.get(page)!!.requireView().findViewById<ListView>(R.id.listView)
        return (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.dream).text.toString() }
    }

    @Test
    fun homeSwitchesLanguageBooksLettersAndSearch() {
        val home = Robolectric.buildActivity(DreamsHome::class.java).setup().get()
        val books = home.findViewById<ListView>(R.id.listView)
        val letters = home.findViewById<GridView>(R.id.alphabets)
        // Arabic is what the screen starts with: 6 books and 28 letters, against 4 books and 26
        // letters in English.
        assertEquals(6, books.adapter.count)
        assertEquals(28, letters.adapter.count)

        home.findViewById<View>(R.id.english).performClick()
        assertEquals(4, books.adapter.count)
        assertEquals(26, letters.adapter.count)
        // A book's switch turns it off and on again.
        val row = books.adapter.getView(0, null, books)
        assertEquals("Ibn Sirin", row.findViewById<TextView>(R.id.bookName).text.toString())
        // The first English book is book 7 in SettingsStore; one click turns it off and the click
        // below turns it on again.
        row.findViewById<SwitchCompat>(R.id.onOff).performClick()
        assertFalse(SettingsStore.isDreamBookOn(app, 7))
        // Drawn again, as when scrolled back, the switch still shows the book off.
        assertFalse(books.adapter.getView(0, row, books).findViewById<SwitchCompat>(R.id.onOff).isChecked)
        row.findViewById<SwitchCompat>(R.id.onOff).performClick()
        assertTrue(SettingsStore.isDreamBookOn(app, 7))

        // Position 18 in the English grid is "s", counting a as 0; the English language extra 2 is
        // passed on.
        letters.performItemClick(null, 18, 18)
        val byLetter = shadowOf(app).nextStartedActivity
        assertEquals(DreamsList::class.java.name, byLetter.component!!.className)
        assertEquals("s", byLetter.getStringExtra("letter"))
        assertEquals(2, byLetter.getIntExtra("selectedLanguage", 0))

        // The search box: empty does nothing; an English keyword searches English even from Arabic.
        home.findViewById<View>(R.id.arabic).performClick()
        val search = home.findViewById<EditText>(R.id.searchText)
        // A blank search starts nothing, so the started-activity queue stays empty.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertNull(shadowOf(app).nextStartedActivity)
        search.setText("بحر")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // An Arabic keyword keeps language 1.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("selectedLanguage", 0))
        search.setText("sea")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val byWord = shadowOf(app).nextStartedActivity
        assertEquals("sea", byWord.getStringExtra("keyword"))
        assertEquals(2, byWord.getIntExtra("selectedLanguage", 0))
    }

    @Test
    fun listShowsDistinctTitlesOfEnabledBooksInPages() {
        // 25 made-up dreams under one letter: two pages of 20 and 5.
        DreamsDbHelper(app).close()
        // Ids 101 to 125 under book 7, letter 'z', in English; zero-padded names keep text order
        // equal to number order, so page 2 holds Zeal 21 to 25.
        SQLiteDatabase.openDatabase(app.getDatabasePath("dreams.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            for (i in 1..25) db.execSQL("INSERT INTO dreams (id, book, letter, chapter, dream, tafsir, lang, sort) VALUES (?, 7, 'z', '', ?, 'x', 'en', 0)",
                arrayOf<Any>(100 + i, "Zeal %02d".format(i)))
        }
        val paged = openList("letter", "z", 2)
        // openList waits only for page 0, so page 1 is awaited separately.
        waitFor("the second page") { paged.registeredFragments.get(1) != null }
        assertEquals(2, paged.totalPages)
        assertEquals(20, titles(paged, 0).size)
        assertEquals(listOf("Zeal 21", "Zeal 22", "Zeal 23", "Zeal 24", "Zeal 25"), titles(paged, 1))

        // One row per title, from the enabled books only.
        assertEquals(listOf("Sea", "Snake", "Sun"), titles(openList("letter", "s", 2), 0))
        // With book 7 off, "Sun" disappears, so it comes only from that book; the book is turned
        // back on so the later lists in this test see both books.
        SettingsStore.setDreamBookOn(app, 7, false)
        val fewer = openList("letter", "s", 2)
        assertEquals(listOf("Sea", "Snake"), titles(fewer, 0))
        SettingsStore.setDreamBookOn(app, 7, true)

        // By keyword, titles that hold it come first; nothing found shows the no-dreams note.
        val byWord = openList("keyword", "بحر", 1)
        // A title equal to the keyword comes first.
        assertEquals("بحر", titles(byWord, 0)[0])
        // The keyword "qqq" matches nothing, so openList returns on the note's visibility.
        assertEquals(View.VISIBLE, openList("keyword", "qqq", 2).findViewById<View>(R.id.noDreams).visibility)

        // A tap opens the interpretations of that title with the whole list.
        val rows = fewer.registeredFragments.get(0)!!.requireView().findViewById<ListView>(R.id.listView)
        // With book 7 off, position 1 is "Snake"; the intent carries that position and both titles
        // of the list.
        rows.performItemClick(null, 1, 1)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DreamTafsir::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra("position", -1))
        @Suppress("UNCHECKED_CAST")
        assertEquals(2, (opened.getSerializableExtra("models") as ArrayList<DreamModel>).size)
    }

    @Test
    fun tafsirPagesShowEveryBookSharesAndGoesBack() {
        // Only the title is set; the screen finds each title's interpretations on its own.
        val models = arrayListOf("Sea", "Snake", "Sun").map { DreamModel(0, 0, "", "", it, "", "", 0) }
        val intent = Intent(app, DreamTafsir::class.java).putExtra("selectedLanguage", 2).putExtra("position", 1)
            .putExtra("models", ArrayList(models))
        val screen = Robolectric.buildActivity(DreamTafsir::class.java, intent).setup().get()
        waitFor("the dream pages") { screen.registeredFragments.get(1) != null }
        // The pager opens at the position extra, and the page label counts from 1, giving "2/3"
        // for position 1.
        assertEquals(1, screen.findViewById<RtlViewPager>(R.id.viewPager).currentItem)
        val page = screen.registeredFragments.get(1)!!.requireView()
        assertEquals("2/3", page.findViewById<TextView>(R.id.pageNoTxt).text.toString())
        val list = page.findViewById<ListView>(R.id.listView)
        val books = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.book) }
        assertEquals(listOf("Ibn Sirin", "Ibn Shaheen"), books.map { it.text.toString() })
        // The name reads on its accent-filled block.
        assertEquals(Utils.getColorFromAttr(screen, R.attr.buttonTextColor), books[0].currentTextColor)

        // The share text quotes the title, puts each book name over its interpretation and ends
        // with the app's address.
        screen.findViewById<ImageView>(R.id.share).performClick()
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("\"Snake\""))
        assertTrue(text.contains("Ibn Shaheen\nWhoever sees a snake entering his house"))
        assertTrue(text.endsWith("https://app.example"))

        // The dreams button broadcasts BackToDreams, starts DreamsHome with CLEAR_TASK and
        // finishes this screen.
        screen.findViewById<ImageView>(R.id.dreams).performClick()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "BackToDreams" })
        val home = shadowOf(app).nextStartedActivity
        assertEquals(DreamsHome::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tafsirOfANameWithAnApostropheAndOfNoDream() {
        // The title's apostrophe is doubled inside the SQL literal, so the stored title contains a
        // quote character and the title lookup has to handle it.
        DreamsDbHelper(app).close()
        SQLiteDatabase.openDatabase(app.getDatabasePath("dreams.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("INSERT INTO dreams (id, book, letter, chapter, dream, tafsir, lang, sort) VALUES (200, 7, 'l', '', 'Lion''s den', 'x', 'en', 0)")
        }
        // No position extra is given, so the pager opens at page 0.
        val open = { models: ArrayList<DreamModel> -> Robolectric.buildActivity(DreamTafsir::class.java,
            Intent(app, DreamTafsir::class.java).putExtra("selectedLanguage", 2).putExtra("models", models)).setup().get() }
        val screen = open(arrayListOf(DreamModel(0, 0, "", "", "Lion's den", "", "", 0)))
        waitFor("the dream page") { screen.registeredFragments.get(0) != null }
        // Only the inserted row matches, giving exactly one interpretation.
        assertEquals(1, screen.registeredFragments.get(0)!!.requireView().findViewById<ListView>(R.id.listView).adapter.count)

        // With no dream there is no page, and share does nothing.
        open(ArrayList()).findViewById<ImageView>(R.id.share).performClick()
        // An empty list gives no page, and share starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
