/*
 * Drives the hadith screens under Robolectric: the collections list in HadithHome, the paged
 * reader HadithDetail and HadithSearch. Each test builds an activity, clicks its views, then
 * checks stored settings, the extras of the next started activity and the views of the page
 * fragments the activity keeps in registeredFragments. When a collection file is outdated or
 * empty, the screen asks for DownloadService. The test must then call runDownloadService to take
 * that intent and run the service, and wait for the pages before reading them. Any service started
 * this way is destroyed after the test.
 */
package com.valnozo.hadith

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.AppTestRunner
import com.valnozo.Audio.DownloadService
import com.valnozo.R
import com.valnozo.TestServer
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
class HadithScreensTest {
    /**
     * The Robolectric application: its shadow records the activities and services the screens
     * start, and its database path is where the collection files are written.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by runDownloadService, so stopService has something to destroy only in tests that
     * downloaded.
     */
    private var service: ServiceController<DownloadService>? = null

    @Before
    fun server() = TestServer.ensureStarted()

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Android starts the download service the screen asked for. */
    private fun runDownloadService() {
        // nextStartedService takes the oldest recorded start out of the queue; if the screen
        // started no service, the next line fails.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        // Builds the service from the very intent the screen sent and delivers it with flags 0 and
        // start id 1, as the system would after startService.
        service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Returns the view of the page fragment registered at position. A position not yet registered
     * fails on a null fragment, and a fragment without a view makes requireView throw, so callers
     * wait for the page first.
     */
    private fun pageView(registered: android.util.SparseArray<androidx.fragment.app.Fragment>, position: Int): View =
        registered.get(position).requireView()

    @Test
    fun homeListsCollectionsAndTheirBooks() {
        // setup() takes the activity through create, start and resume, so the list adapter is
        // already filled for the first check.
        val home = Robolectric.buildActivity(HadithHome::class.java).setup().get()
        val list = home.findViewById<ListView>(R.id.listView)
        assertEquals(13, list.adapter.count)

        // Row 1 selects a collection: the books panel shows its name and lists two books, and book
        // row 1 starts HadithDetail with id_col muslim and id_book 2.
        list.performItemClick(null, 1, 1)
        assertEquals("صحيح مسلم", home.findViewById<TextView>(R.id.colName).text.toString())
        val books = home.findViewById<ListView>(R.id.listViewBooks)
        assertEquals(2, books.adapter.count)
        books.performItemClick(null, 1, 1)
        // nextStartedActivity removes the intent it returns, so the later read after row 12 sees
        // only the intent that row started.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HadithDetail::class.java.name, opened.component!!.className)
        assertEquals("muslim", opened.getStringExtra("id_col"))
        assertEquals(2, opened.getIntExtra("id_book", -1))

        // Back leaves the book list for the collections; rows 11 and 12 open the whole collection.
        home.findViewById<ImageView>(R.id.back).performClick()
        // Back hides the books panel, leaving the collections list to click again.
        assertEquals(View.GONE, home.findViewById<LinearLayout>(R.id.booksPanel).visibility)
        // Row 12 starts HadithDetail for the whole collection: id_book is 0 rather than a book
        // number, and the home stays open.
        list.performItemClick(null, 12, 12)
        val direct = shadowOf(app).nextStartedActivity
        assertEquals("qudsi40", direct.getStringExtra("id_col"))
        assertEquals(0, direct.getIntExtra("id_book", -1))
        assertFalse(home.isFinishing)
    }

    @Test
    fun detailDownloadsAnOutdatedDatabaseAndPagesThroughABook() {
        // An old copy of the collection: its stored version is not the current one.
        val db = File(app.getDatabasePath("sunnah.bukhari.db").path).also { it.parentFile!!.mkdirs() }
        // The file only has to exist so the test can see the screen remove it. By the time setup
        // returns it is gone, and a download popup naming the collection is showing.
        db.writeText("old")
        val intent = Intent(app, HadithDetail::class.java).putExtra("id_col", "bukhari").putExtra("id_book", 2)
        val detail = Robolectric.buildActivity(HadithDetail::class.java, intent).setup().get()
        assertFalse(db.exists())
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.findViewById<TextView>(R.id.title).text.contains("bukhari"))
        // The pages appear only after the service runs. The popup then closes, the stored version
        // becomes Constants.sunnah_db_version, and the file has the length of the stub copy under
        // stubs/server-files.
        runDownloadService()
        waitFor("the hadith pages") { detail.registeredFragments.get(1) != null }
        assertFalse(popup.isShowing)
        assertEquals(Constants.sunnah_db_version, SettingsStore.getSunnahDbVersion(app, "bukhari"))
        assertEquals(File("stubs/server-files/sunnah/sunnah.bukhari.db").length(), db.length())

        val first = pageView(detail.registeredFragments, 0)
        // hadithNo shows the page position out of the book's page count: page 0 of three reads
        // 1/3.
        assertEquals("1/3", first.findViewById<TextView>(R.id.hadithNo).text.toString())
        assertEquals("Sahih al-Bukhari 8", first.findViewById<TextView>(R.id.reference).text.toString())
        assertEquals("The saying of the Prophet: Islam is built on five", first.findViewById<TextView>(R.id.chapterNameEn).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.bookNameEn).text.isNotEmpty())
        // The second hadith has no chapter: its panel is hidden.
        assertEquals(View.GONE, pageView(detail.registeredFragments, 1).findViewById<View>(R.id.chapterPanel).visibility)

        // The page grid jumps to a page.
        val pager = detail.findViewById<RtlViewPager>(R.id.viewPager)
        // The pages button opens a grid with one cell per page. Cell 2 moves the pager to its
        // third page and hides the grid panel.
        detail.findViewById<ImageView>(R.id.pages).performClick()
        val grid = detail.findViewById<GridView>(R.id.gridView)
        assertEquals(3, grid.adapter.count)
        grid.performItemClick(null, 2, 2)
        assertEquals(2, pager.currentItem)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.pagesPanel).visibility)

        // Reading settings redraw the pages.
        detail.findViewById<ImageView>(R.id.settings).performClick()
        // One step of fontPlus takes the stored size to 31; the last test shows fontMinus bringing
        // it back to 30.
        detail.findViewById<ImageView>(R.id.fontPlus).performClick()
        assertEquals("31", SettingsStore.getHadithFontSize1(app))
        // Sets the switch to the opposite of the stored flag, so the check below holds whichever
        // value it started from.
        detail.findViewById<SwitchCompat>(R.id.englishTrans).isChecked = !SettingsStore.isHadithEngTranslation1(app)
        // Page 2 is the page the grid jumped to, so its fragment exists. textSize is in pixels,
        // and dividing by scaledDensity gives back the sp value, 31.
        val shown = pageView(detail.registeredFragments, 2)
        assertEquals(31f, shown.findViewById<TextView>(R.id.hadithAr).textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(SettingsStore.isHadithEngTranslation1(app), shown.findViewById<View>(R.id.hadithEn).visibility == View.VISIBLE)

        // The search box: an empty keyword does nothing, a keyword opens the search.
        val search = detail.findViewById<EditText>(R.id.searchText)
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertNull(shadowOf(app).nextStartedActivity)
        // A non-empty keyword starts HadithSearch, carrying the keyword and the id of the
        // collection being read.
        search.setText("prayer")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HadithSearch::class.java.name, opened.component!!.className)
        assertEquals("prayer", opened.getStringExtra("keyword"))
        assertEquals("bukhari", opened.getStringExtra("id_col"))

        // The downloaded-databases popup lists the file and deletes it.
        detail.findViewById<ImageView>(R.id.database).performClick()
        // The popup's list holds one row, built here with getView and no recycled view. Its name
        // is the file name in capitals, and the row's delete button removes the file from disk and
        // the row from the adapter.
        val dbList = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        assertEquals(1, dbList.adapter.count)
        val row = dbList.adapter.getView(0, null, dbList)
        assertEquals("SUNNAH.BUKHARI.DB", row.findViewById<TextView>(R.id.dbName).text.toString())
        row.findViewById<View>(R.id.delete).performClick()
        assertFalse(db.exists())
        assertEquals(0, dbList.adapter.count)
    }

    @Test
    fun searchStripsDiacriticsPagesResultsAndSurvivesASettingChange() {
        // A current collection whose file is empty, as a download with an empty body leaves it.
        val db = File(app.getDatabasePath("sunnah.nasai.db").path).also { it.parentFile!!.mkdirs() }
        // An empty file with the current version stored still leads the screen to start
        // DownloadService, which refills the file to the stub copy's length.
        db.writeText("")
        SettingsStore.setSunnahDbVersion(app, "nasai", Constants.sunnah_db_version)
        // The keyword carries diacritic marks, yet two hadiths are expected to match it.
        val intent = Intent(app, HadithSearch::class.java)
            .putExtra("id_col", "nasai").putExtra("id_book", 1).putExtra("keyword", "رَسُولُ اللَّهِ")
        val search = Robolectric.buildActivity(HadithSearch::class.java, intent).setup().get()
        runDownloadService()
        waitFor("the search results") { search.registeredFragments.get(1) != null }
        assertEquals(File("stubs/server-files/sunnah/sunnah.nasai.db").length(), db.length())
        assertEquals(2, search.hadithModels.size)
        // Page 1 of the two results reads 2/2 and shows the reference of the second match.
        assertEquals("2/2", pageView(search.registeredFragments, 1).findViewById<TextView>(R.id.hadithNo).text.toString())
        assertEquals("Sunan an-Nasa'i 465", pageView(search.registeredFragments, 1).findViewById<TextView>(R.id.reference).text.toString())

        // Changing a reading setting while results show redraws the search pages.
        search.findViewById<ImageView>(R.id.settings).performClick()
        // fontPlus raises the size from 30 to 31 while results show, and page 0 is redrawn at 31
        // sp.
        search.findViewById<ImageView>(R.id.fontPlus).performClick()
        val page = pageView(search.registeredFragments, 0)
        assertEquals(31f, page.findViewById<TextView>(R.id.hadithAr).textSize / app.resources.displayMetrics.scaledDensity, 0.01f)

        // A keyword found nowhere gives the search_error message and no pages.
        val box = search.findViewById<EditText>(R.id.searchText)
        // A keyword with no match empties hadithModels and shows the search_error toast. waitFor
        // polls until both hold, and the pager adapter then reports no pages.
        box.setText("zzzz")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the empty result") { search.hadithModels.isEmpty() && ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.search_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, search.findViewById<RtlViewPager>(R.id.viewPager).adapter!!.count)
        // A setting changed after the pages went away touches none of them.
        search.findViewById<ImageView>(R.id.fontMinus).performClick()
        assertEquals("30", SettingsStore.getHadithFontSize1(app))
    }
}
