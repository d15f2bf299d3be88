/*
 * Tests QuranHome's surah paging, bookmark, surah and favourites panels, and its reading settings
 * by clicking views and reading texts and stored settings. Each open writes the bookmark and
 * builds a new controller, and the screen property always reads the latest one. settle runs the
 * main looper in rounds with short real sleeps, so work posted from background threads and delayed
 * work both finish before a check. Bookmarks are saved when the activity is paused, stopped and
 * destroyed, so tests tear it down before reading them.
 */
package com.valnozo.Quran

import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(AppTestRunner::class)
class QuranHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced on every open, so earlier activities are no longer reachable through home.
     */
    private lateinit var controller: ActivityController<QuranHome>
    private val home get() = controller.get()

    private fun open(bookmark: String): QuranHome {
        // Written before the build, since the screen reads the bookmark while it is being created.
        SettingsStore.setBookmarkSurahNo(app, bookmark)
        controller = Robolectric.buildActivity(QuranHome::class.java).setup()
        settle()
        return home
    }

    /** Lets posted work, the 500 ms panel delay and AsyncTasks finish (bounded). */
    private fun settle(until: () -> Boolean = { true }) {
        // Caps the waiting at 20 seconds of real time, after which the condition is no longer
        // awaited.
        val end = System.currentTimeMillis() + 20_000
        do {
            // Each round moves the looper 600 ms ahead, past the 500 ms panel delay. It then
            // sleeps briefly so background threads can post, and idles again to run what they
            // posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!until() && System.currentTimeMillis() < end)
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { home.findViewById<View>(id).performClick(); settle() }

    private fun rows(list: ListView): List<View> {
        // A ListView has no child rows until it is measured and laid out. Here it is 1080 wide and
        // up to 20000 tall, so rows from the first visible position on are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowName(row: View) = row.findViewById<TextView>(R.id.surahName).text.toString()

    @Test
    fun opensAtBookmarkShowsAyahsAndSavesBookmarkOnLeaving() {
        open("112")
        assertEquals("112-Al-Ikhlas", text(R.id.surahName))
        // The ayah count is shown in parentheses.
        assertEquals("(4)", text(R.id.ayahCount))
        // Hafs with the Hafs font and Arabic numerals: each ayah ends with its Arabic-Indic number.
        assertEquals(
            "قُلْ هُوَ ٱللَّهُ أَحَدٌ ١ ٱللَّهُ ٱلصَّمَدُ ٢ لَمْ يَلِدْ وَلَمْ يُولَدْ ٣ " +
                "وَلَمْ يَكُن لَّهُۥ كُفُوًا أَحَدٌۢ ٤ ", text(R.id.quran)
        )
        val bismillah = home.findViewById<TextView>(R.id.bismillah)
        assertEquals(View.VISIBLE, bismillah.visibility)
        assertEquals("بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ", bismillah.text.toString())

        click(R.id.nextSurah)
        assertEquals("113-Al-Falaq", text(R.id.surahName))
        assertEquals("(5)", text(R.id.ayahCount))
        assertTrue(text(R.id.quran).startsWith("قُلْ أَعُوذُ بِرَبِّ ٱلْفَلَقِ ١ "))

        // Tearing the activity down is what stores the bookmark of the surah now shown.
        controller.pause().stop().destroy()
        assertEquals("113", SettingsStore.getBookmarkSurahNo(app))
    }

    @Test
    fun previousAndNextWrapAndBismillahIsLeftOutOnlyForSurahsOneAndNine() {
        open("114")
        val bismillah = { home.findViewById<TextView>(R.id.bismillah).visibility }
        assertEquals(View.VISIBLE, bismillah())
        // Next from 114 wraps to surah 1.
        click(R.id.nextSurah)
        assertEquals("1-Al-Fatihah", text(R.id.surahName))
        assertEquals("(7)", text(R.id.ayahCount))
        assertEquals(View.GONE, bismillah())
        click(R.id.preSurah)
        assertEquals("114-An-Nas", text(R.id.surahName))
        // 105 steps back from 114 reach 9.
        repeat(105) { click(R.id.preSurah) }
        assertEquals("9-At-Tawbah", text(R.id.surahName))
        assertEquals(View.GONE, bismillah())
        click(R.id.nextSurah)
        // Surah 10 shows the bismillah again.
        assertEquals(View.VISIBLE, bismillah())
        controller.pause().stop().destroy()

        // A bookmark below 1 (a value the code guards against) opens surah 1.
        open("0")
        assertEquals("1-Al-Fatihah", text(R.id.surahName))
    }

    @Test
    fun surahListAndFavouritesOpenSurahsAndToggleHearts() {
        // Stored before open so the favourites panel starts with them.
        SettingsStore.setFavoriteSurahs(app, "103,2")
        open("112")
        click(R.id.titleSurah)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.quranSurahs).visibility)
        val surahs = home.findViewById<ListView>(R.id.surahsList)
        assertEquals(114, surahs.adapter.count)
        // Scrolls to the top so the rows measured start at Al-Fatihah.
        surahs.setSelection(0)
        val first = rows(surahs)
        assertEquals("Al-Fatihah(7)", rowName(first[0]))
        assertEquals("Al-Baqarah(286)", rowName(first[1]))
        // Hearting Al-Fatihah appends it to the stored favourites.
        first[0].findViewById<ImageView>(R.id.heart).performClick()
        assertEquals("103,2,1", SettingsStore.getFavoriteSurahs(app))
        // Position 102 opens surah 103, one more than the position.
        surahs.performItemClick(first[0], 102, 102)
        settle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.quranSurahs).visibility)
        assertEquals("103-Al-Asr", text(R.id.surahName))
        assertEquals("(3)", text(R.id.ayahCount))

        // Favourites: the current surah first, then the stored ones.
        click(R.id.favorites)
        val favourites = home.findViewById<ListView>(R.id.favoritesList)
        // The stored ids are 103, 2, 1. The current 103 comes first and is not repeated, giving
        // Al-Asr, Al-Baqarah, Al-Fatihah.
        assertEquals(listOf("Al-Asr", "Al-Baqarah", "Al-Fatihah"), rows(favourites).map { rowName(it) })
        // Un-hearting a favourite drops it from the list and the stored favourites.
        rows(favourites)[1].findViewById<ImageView>(R.id.heart).performClick()
        // The store is rewritten with the current surah first and a comma after each id.
        assertEquals("103,1,", SettingsStore.getFavoriteSurahs(app))
        assertEquals(listOf("Al-Asr", "Al-Fatihah"), rows(favourites).map { rowName(it) })
        favourites.performItemClick(rows(favourites)[1], 1, 1)
        settle()
        assertEquals("1-Al-Fatihah", text(R.id.surahName))
    }

    @Test
    fun settingsChangeReadingFontSizeBoldDiacriticsNumeralsAndSpacing() {
        open("112")
        click(R.id.settings)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.quranSettings).visibility)
        val quranText = home.findViewById<TextView>(R.id.quran)

        // Reading Warsh: its font (9) is chosen and the warsh text shown.
        val reading = home.findViewById<Spinner>(R.id.quranType)
        // The reading is stored as its index in quranTypes, written as a string.
        val warsh = Constants.quranTypes.indexOf("Warsh")
        reading.setSelection(warsh)
        settle()
        assertEquals(warsh.toString(), SettingsStore.getQuranVersion(app))
        assertEquals("9", SettingsStore.getQuranFontName(app))
        // The font spinner moves to position 9 to match the stored font.
        assertEquals(9, home.findViewById<Spinner>(R.id.fontName).selectedItemPosition)
        assertEquals("112-Al-Ikhlas", text(R.id.surahName))

        // Font size: +1, never below 10, reset to 30.
        click(R.id.fontPlus)
        assertEquals("31", text(R.id.fontSize))
        assertEquals(31f, quranText.textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        // 10 is written straight to the store, then the minus button must not take it below 10.
        SettingsStore.setQuranFontSize(app, "10")
        click(R.id.fontMinus)
        assertEquals("10", text(R.id.fontSize))
        click(R.id.reset)
        assertEquals("30", SettingsStore.getQuranFontSize(app))

        // Bold off and on.
        home.findViewById<SwitchCompat>(R.id.fontBold).performClick()
        settle()
        assertFalse(SettingsStore.getQuranFontBold(app))
        assertFalse(quranText.typeface.isBold)
        home.findViewById<SwitchCompat>(R.id.fontBold).performClick()
        settle()
        // Bold can come from the typeface style or from fake bold on the paint.
        assertTrue(quranText.typeface.style and Typeface.BOLD != 0 || quranText.paint.isFakeBoldText)

        // Diacritics off: the marks are stripped (off the main thread).
        home.findViewById<SwitchCompat>(R.id.fontDiacritics).performClick()
        // Waits until the damma mark U+064F is gone, because the marks are stripped off the main
        // thread.
        settle { !quranText.text.contains('\u064F') }
        assertFalse(SettingsStore.getQuranFontDiacritics(app))
        assertFalse(quranText.text.contains('\u064F'))

        // Arabic numerals off: Western ayah numbers in ornate brackets.
        home.findViewById<SwitchCompat>(R.id.fontArabicNumbers).performClick()
        settle()
        // The first argument is the message shown on failure. U+FD3F and U+FD3E are the ornate
        // parentheses around the number.
        assertTrue(quranText.text.toString(), quranText.text.contains("\uFD3F1\uFD3E"))
        assertTrue(quranText.text.contains("\uFD3F4\uFD3E"))

        // Line spacing: progress 30 gives (30/20 + 0.5) * 0.8 = 1.6.
        val spacing = home.findViewById<android.widget.SeekBar>(R.id.lineSpacingSeekbar)
        // Calls the seek bar listener directly, as a drag to 30 and then a release, the point at
        // which the value is stored.
        shadowOf(spacing).onSeekBarChangeListener.onProgressChanged(spacing, 30, true)
        shadowOf(spacing).onSeekBarChangeListener.onStopTrackingTouch(spacing)
        assertEquals("30", SettingsStore.getLineSpacing(app))
        assertEquals(1.6f, quranText.lineSpacingMultiplier, 0.001f)
        assertEquals(1.6f, quranText.lineSpacingExtra, 0.001f)
    }

    @Test
    fun ayahNumbersFollowFontReadingAndNumeralsAndTajweedIsParsed() {
        // Each call opens a new screen, reads the text and destroys the screen, so the next call
        // picks up settings changed in between.
        val ayahOne = { open("112"); val t = text(R.id.quran); controller.pause().stop().destroy(); t }
        // Hafs reading with font 0 (default): Arabic-Indic numbers without brackets.
        SettingsStore.setQuranFontName(app, "0")
        assertTrue(ayahOne().contains("أَحَدٌ ١ "))
        // Other reading with font 0: Arabic-Indic numbers in ornate brackets.
        SettingsStore.setQuranVersion(app, Constants.quranTypes.indexOf("Qaloon").toString())
        assertTrue(ayahOne().contains(" \uFD3F١\uFD3E "))
        // Other reading with a reading font (5): Arabic-Indic numbers without brackets.
        SettingsStore.setQuranFontName(app, "5")
        assertFalse(ayahOne().contains("\uFD3F"))
        // Tajweed: HTML colour markup is parsed, not shown; diacritics stay even when switched off.
        SettingsStore.setQuranVersion(app, Constants.quranTypes.indexOf("Tajweed").toString())
        // Tajweed is paired with font 11, and diacritics are switched off to show they are kept.
        SettingsStore.setQuranFontName(app, "11")
        SettingsStore.setQuranFontDiacritics(app, false)
        open("112")
        // Waits until the text is filled in before reading it.
        settle { text(R.id.quran).isNotEmpty() }
        val shown = text(R.id.quran)
        assertFalse(shown, shown.contains("<font"))
        assertTrue(shown, shown.startsWith("قُلْ هُوَ ٱللَّهُ"))
    }
}
