/*
 * Drives the TafsirHome activity through downloading a tafsir database from the local TestServer,
 * browsing its pages and ayahs, changing the font size and deleting the file. It also covers
 * cancelling a download and pressing show while offline. Robolectric does not run started services
 * on its own, so the test builds DownloadService from the intent the activity started. Popups are
 * read through ShadowDialog, and steps that finish asynchronously are awaited with waitFor on a
 * condition.
 */
package com.valnozo.tafsir

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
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
import org.junit.Assert.assertTrue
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
class TafsirHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Held so the After method can destroy it; it stays null in tests that never start the
     * service.
     */
    private var service: ServiceController<DownloadService>? = null

    @After
    fun stopService() {
        // Destroys the service after each test, so a running download does not carry over into the
        // next one.
        service?.destroy()
    }

    private fun text(home: TafsirHome, id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Reads a view in the fragment at that pager position; it throws if that page's fragment has
     * not been created yet.
     */
    private fun page(home: TafsirHome, position: Int, id: Int) =
        home.registeredFragments.get(position)!!.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Picks the row at [row] in the open search-list popup (after typing [filter]), clears the filter and draws
     * the widened list's top row, as the popup does, then presses done.
     */
    private fun choose(home: TafsirHome, field: Int, filter: String, rows: Int, row: Int) {
        // Clicking the field opens the search-list popup, which becomes the latest dialog.
        home.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.searchTxt).setText(filter)
        val list = dialog.findViewById<ListView>(R.id.listView)
        // Checks how many rows the filter left before picking one, so a wrong filter fails here
        // and not at a later text check.
        assertEquals(rows, list.adapter.count)
        // Rows are taken from the adapter and clicked directly, since the ListView is not laid out
        // in the test.
        list.adapter.getView(row, null, list).performClick()
        dialog.findViewById<EditText>(R.id.searchTxt).setText("")
        list.adapter.getView(0, null, list)
        dialog.findViewById<TextView>(R.id.done).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showDownloadsTheTafsirAndBrowsesAyahs() {
        // The download is served from TestServer; the downloaded file is checked below against
        // stubs/server-files/tafsir/tafsir.1.db.
        TestServer.ensureStarted()
        // A current tafsir whose file is empty, as a download with an empty body leaves it.
        val db = app.getDatabasePath("tafsir.1.db").also { it.parentFile!!.mkdirs() }
        // The stored version is current, so only the empty file can make the activity download
        // tafsir 1 again instead of opening it.
        db.writeText("")
        SettingsStore.setTafsirDbVersion(app, "1", Constants.tafsir_db_version)
        val home = Robolectric.buildActivity(TafsirHome::class.java).setup().get()
        // Defaults: the first mazhab, the first Arabic tafsir, the first surah, ayah 1.
        assertEquals("All", text(home, R.id.mazhabTxt))
        assertEquals("تفسير الجلالين", text(home, R.id.tafsirTxt))
        assertEquals("Al-Fatihah", text(home, R.id.surahTxt))
        assertEquals("1", text(home, R.id.ayahTxt))

        home.findViewById<Button>(R.id.showTafsir).performClick()
        // The popup counts as open once the latest dialog holds the download progress view.
        waitFor("the download popup") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.downloadProgress) != null }
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.findViewById<TextView>(R.id.title).text.contains("تفسير الجلالين"))
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.cancelDownload).visibility)
        // startCommand(0, 1) passes flags 0 and start id 1 to the service built from the intent
        // the activity started.
        service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // A fragment at pager position 1 means the download finished and both pages were built.
        waitFor("the tafsir pages") { home.registeredFragments.get(1) != null }
        assertFalse(popup.isShowing)
        // The stored file must have the same length as the file the server sends.
        assertEquals(File("stubs/server-files/tafsir/tafsir.1.db").length(), db.length())
        // Page 1 of the index holds two parts: one pager page each, with the ayah on top.
        assertEquals("1/2", page(home, 0, R.id.pageNo))
        assertTrue(page(home, 0, R.id.ayah).startsWith("بِسْمِ"))
        assertTrue(page(home, 0, R.id.tafsir).startsWith("سورة الفاتحة"))
        assertTrue(page(home, 1, R.id.tafsir).startsWith("ويقدر في أولها"))

        // The page grid.
        home.findViewById<ImageView>(R.id.pages).performClick()
        val grid = home.findViewById<GridView>(R.id.gridView)
        // One grid cell per pager page, so two cells here.
        assertEquals(2, grid.adapter.count)
        grid.performItemClick(null, 1, 1)
        assertEquals(1, home.findViewById<RtlViewPager>(R.id.viewPager).currentItem)

        // A surah found by typing part of its name; its ayah list follows the surah's length.
        choose(home, R.id.surah, "ikh", 1, 0)
        assertEquals("Al-Ikhlas", text(home, R.id.surahTxt))
        // The ayah list has four rows for Al-Ikhlas, and row 3 is ayah 4.
        choose(home, R.id.ayah, "", 4, 3)
        assertEquals("4", text(home, R.id.ayahTxt))
        // Next wraps past the last ayah to 1 and shows it; previous stops at 1.
        home.findViewById<ImageView>(R.id.nextAyah).performClick()
        assertEquals("1", text(home, R.id.ayahTxt))
        home.findViewById<ImageView>(R.id.preAyah).performClick()
        assertEquals("1", text(home, R.id.ayahTxt))
        // Waits until the activity has reloaded for ayah 1 of surah 112: one model, a fragment
        // with a view, and that ayah's text at the top.
        waitFor("ayah 112:1") { home.tafsirModels.size == 1 && home.registeredFragments.get(0)?.view != null &&
            page(home, 0, R.id.ayah).startsWith("قُلْ هُوَ ٱللَّهُ أَحَدٌ") }
        assertEquals("1/1", page(home, 0, R.id.pageNo))

        // Reading settings redraw the page.
        home.findViewById<ImageView>(R.id.settings).performClick()
        home.findViewById<ImageView>(R.id.fontPlus).performClick()
        // Pressing plus once stores the size as the string "31".
        assertEquals("31", SettingsStore.getTafsirFontSize(app))
        val size = home.registeredFragments.get(0)!!.requireView().findViewById<TextView>(R.id.tafsir).textSize
        // textSize is in pixels; dividing by scaledDensity gives back 31, so the stored size is
        // applied as sp.
        assertEquals(31f, size / app.resources.displayMetrics.scaledDensity, 0.01f)

        // The downloaded-databases popup lists tafsir 1 and deletes it.
        home.findViewById<ImageView>(R.id.database).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        // The popup shows the file name in upper case.
        assertEquals("TAFSIR.1.DB", row.findViewById<TextView>(R.id.dbName).text.toString())
        row.findViewById<View>(R.id.delete).performClick()
        assertFalse(app.getDatabasePath("tafsir.1.db").exists())
    }

    @Test
    fun cancelStopsTheDownloadAndLeavesNoFile() {
        val home = Robolectric.buildActivity(TafsirHome::class.java).setup().get()
        // The English button switches to the English tafsir; the cancel broadcast below names
        // tafsir.3.db.
        home.findViewById<Button>(R.id.english).performClick()
        assertEquals("Tafsir al-Jalalayn", text(home, R.id.tafsirTxt))
        home.findViewById<Button>(R.id.showTafsir).performClick()
        waitFor("the download popup") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.downloadProgress) != null }
        val popup = ShadowDialog.getLatestDialog()
        popup.findViewById<Button>(R.id.cancelDownload).performClick()
        assertFalse(popup.isShowing)
        // Cancelling broadcasts CancelDownload with the file's URL, and the popup closes.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "CancelDownload" && it.getStringExtra("url")!!.endsWith("tafsir/tafsir.3.db") })
        assertFalse(app.getDatabasePath("tafsir.3.db").exists())
        // The browse panel stays hidden, because no tafsir was opened.
        assertEquals(View.GONE, home.findViewById<LinearLayout>(R.id.browsePanel).visibility)
    }

    @Test
    fun offlineTheDownloadPopupClosesAndListensForNothing() {
        // A null active network puts the activity in offline mode.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val home = Robolectric.buildActivity(TafsirHome::class.java).setup().get()
        home.findViewById<Button>(R.id.showTafsir).performClick()
        waitFor("the no-internet note") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_internet) }
        // No receiver for DownloadCallbacks is registered when no download was started.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("DownloadCallbacks") })
    }
}
