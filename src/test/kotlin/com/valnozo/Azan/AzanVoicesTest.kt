/*
 * Robolectric tests drive the AzanVoices screen through its three tabs: bundled sounds, local
 * files added through the file picker, and an online catalogue downloaded by DownloadService. Each
 * test builds its own activity and then reads the list through helpers that inflate a fresh row
 * from the adapter. Clicks on those rows go to whatever listeners the adapter sets. Results are
 * checked against SettingsStore, where each prayer keeps an audio path and a category: 0 for
 * bundled, 1 for local and 2 for online. Toasts and started services or broadcasts are checked as
 * well.
 */
package com.valnozo.Azan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.valnozo.AppTestRunner
import com.valnozo.Audio.DownloadService
import com.valnozo.R
import com.valnozo.TestServer
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import com.valnozo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import com.valnozo.Azan.adapter.AzanAudioAdapter
import java.io.File

@RunWith(AppTestRunner::class)
class AzanVoicesTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Granted before any activity is built, so the screen finds the storage permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Passing a null convertView inflates a new row each time, so the view always reflects the
     * adapter's current state and never a stale one.
     */
    private fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /**
     * Returns the names in adapter order, read from each row's R.id.name text.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { row(list, it).findViewById<TextView>(R.id.name).text.toString() }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both return false.
     */
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun bundledSoundsArePickedPerPrayer() {
        val activity = Robolectric.buildActivity(AzanVoices::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        // The Default tab opens first, and its rows follow the azan_sounds array in the same
        // order.
        assertEquals(app.resources.getStringArray(R.array.azan_sounds).toList(), names(list))
        // Fajr's default is the bundled fajr azan: its row carries the tick.
        assertTrue(shown(row(list, 0), R.id.tickImg))

        // Isha is chosen before the tap, so the pick lands on Isha only; Fajr still holds bundled
        // sound 0 afterwards.
        activity.findViewById<Button>(R.id.isha).performClick()
        row(list, 2).performClick()
        assertEquals(Utils.getAzanSoundUri(app, 2).toString(), SettingsStore.getIshaAudioPath(app))
        assertEquals(0, SettingsStore.getIshaAudioCat(app))
        assertEquals(Utils.getAzanSoundUri(app, 0).toString(), SettingsStore.getFajrAudioPath(app))
        // Bundled rows show no remove at all.
        assertFalse(shown(row(list, 2), R.id.removeDownload))

        // Preview: play shows pause and the sound plays; a second tap stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Utils.getAzanSoundUri(app, 1)), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The media info registered just above, with a 1000 ms duration, is what lets the shadow
        // player accept this URI.
        row(list, 1).findViewById<View>(R.id.playPause).performClick()
        // Idling the main looper runs the queued prepare and start callbacks before isPlaying is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AzanAudioAdapter.mp!!.isPlaying)
        row(list, 1).findViewById<View>(R.id.playPause).performClick()
        // The second tap clears the shared static player rather than leaving a paused one.
        assertEquals(null, AzanAudioAdapter.mp)
    }

    @Test
    fun localFilesComeFromThePickerAndCanBeRemoved() {
        // Two mp3 files and one text file sit under the shadow external storage; the one-character
        // contents do not matter to the screen.
        val dir = File(Environment.getExternalStorageDirectory(), "azans").apply { mkdirs() }
        listOf("one.mp3", "two.mp3", "notes.txt").forEach { File(dir, it).writeText("x") }
        val activity = Robolectric.buildActivity(AzanVoices::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        activity.findViewById<Button>(R.id.localTab).performClick()
        // Files in the directory are not listed until they are picked.
        assertEquals(0, list.adapter.count)

        // Taps browse and builds the picker from the captured request intent. It then opens
        // "azans/", clicks the file, and feeds the picker's result back to the activity.
        fun pick(name: String) {
            activity.findViewById<View>(R.id.browse).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request.intent).setup().get()
            // Falls back to a search of the view tree when the picker's list has no
            // android.R.id.list id.
            val pickerList = picker.findViewById<ListView>(android.R.id.list) ?: findList(picker)
            val names = (0 until pickerList.adapter.count).map { pickerList.adapter.getItem(it).toString() }
            pickerList.performItemClick(null, names.indexOf("azans/"), 0)
            val inDir = (0 until pickerList.adapter.count).map { pickerList.adapter.getItem(it).toString() }
            pickerList.performItemClick(null, inDir.indexOf(name), 0)
            // Passing the original request intent matches the pending request, so the activity
            // receives the picker's result code and data.
            shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        pick("one.mp3")
        pick("two.mp3")
        pick("notes.txt")   // not an mp3: ignored
        pick("one.mp3")     // already listed: ignored
        // Only the two mp3 files remain, in the order they were picked.
        assertEquals(listOf("one.mp3", "two.mp3"), names(list))

        // Select "two" for Asr, then remove "one"; "two" (selected) cannot be removed.
        activity.findViewById<Button>(R.id.asr).performClick()
        activity.findViewById<Button>(R.id.localTab).performClick()
        row(list, 1).performClick()
        // A local pick is stored as the file's absolute path, with category 1.
        assertEquals(File(dir, "two.mp3").absolutePath, SettingsStore.getAsrAudioPath(app))
        assertEquals(1, SettingsStore.getAsrAudioCat(app))
        // Removing "one" only takes it off the list; the file stays on disk.
        row(list, 0).findViewById<View>(R.id.removeDownload).performClick()
        assertEquals(listOf("two.mp3"), names(list))
        // "two" is now at row 0 and is Asr's pick, so removal is refused with the ibosfs toast.
        row(list, 0).findViewById<View>(R.id.removeDownload).performClick()
        assertEquals(app.getString(R.string.ibosfs), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("two.mp3"), names(list))
        assertTrue(File(dir, "one.mp3").exists())
    }

    /**
     * A depth-first search returns the first ListView under the decor view; the !! fails the test
     * if none exists.
     */
    private fun findList(activity: Activity): ListView {
        fun find(v: View): ListView? = when (v) {
            is ListView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    @Test
    fun onlineCatalogueDownloadsSelectsCancelsAndRemoves() {
        TestServer.ensureStarted()
        val activity = Robolectric.buildActivity(AzanVoices::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        activity.findViewById<Button>(R.id.dhur).performClick()
        // Left for Default before the catalogue comes: Default keeps its rows, Online shows the catalogue.
        activity.findViewById<Button>(R.id.onlineTab).performClick()
        activity.findViewById<Button>(R.id.defaultTab).performClick()
        // waitFor polls until the activity's model list holds all three catalogue entries.
        waitFor("catalogue received") { activity.onlineAzanModels.size == 3 }
        assertEquals(app.resources.getStringArray(R.array.azan_sounds).toList(), names(list))
        activity.findViewById<Button>(R.id.onlineTab).performClick()
        // The catalogue's rows appear only once the Online tab is shown again.
        waitFor("catalogue loaded") { names(list)[0] == "Jerusalem, Al-Aqsa Mosque" }
        assertEquals(3, list.adapter.count)

        // Not downloaded yet: selecting is refused.
        row(list, 0).performClick()
        // The plzdown toast is shown, and Dhuhr's category stays 0.
        assertEquals(app.getString(R.string.plzdown), ShadowToast.getTextOfLatestToast())
        assertEquals(0, SettingsStore.getDhurAudioCat(app))

        // Download the first row through DownloadService, as Android would start it.
        row(list, 0).findViewById<View>(R.id.download).performClick()
        // The url extra is Constants.azanAudioUrl followed by the file name.
        val start = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, start.component!!.className)
        assertEquals(Constants.azanAudioUrl + "alaqsa.mp3", start.getStringExtra("url"))
        // The cancel control shows while the download is pending, before the service has run.
        assertTrue(shown(row(list, 0), R.id.cancelDownload))
        // The service is built by hand from the captured intent and then given start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        val file = File(Utils.getFilePathAzan("alaqsa.mp3"))
        waitFor("downloaded") { file.exists() && shown(row(list, 0), R.id.removeDownload) }

        // Removing an unselected download deletes its file.
        row(list, 0).findViewById<View>(R.id.removeDownload).performClick()
        assertFalse(file.exists())
        assertTrue(shown(row(list, 0), R.id.download))

        // With the service running, the next download is queued to it by broadcast.
        row(list, 0).findViewById<View>(R.id.download).performClick()
        // No new start intent is recorded, yet the file arrives again, so the running service took
        // the request.
        assertEquals(null, shadowOf(app).nextStartedService)
        waitFor("downloaded again") { file.exists() && shown(row(list, 0), R.id.removeDownload) }
        row(list, 0).performClick()
        assertEquals(file.absolutePath, SettingsStore.getDhurAudioPath(app))
        // Online downloads are stored with category 2.
        assertEquals(2, SettingsStore.getDhurAudioCat(app))
        assertTrue(shown(row(list, 0), R.id.tickImg))
        // Fajr's Online tab, from the cache, does not tick Dhuhr's pick; Dhuhr's does again.
        activity.findViewById<Button>(R.id.fajr).performClick()
        activity.findViewById<Button>(R.id.onlineTab).performClick()
        assertFalse(shown(row(list, 0), R.id.tickImg))
        activity.findViewById<Button>(R.id.dhur).performClick()
        assertTrue(shown(row(list, 0), R.id.tickImg))

        // The selected download cannot be removed.
        row(list, 0).findViewById<View>(R.id.removeDownload).performClick()
        assertEquals(app.getString(R.string.ibosfs), ShadowToast.getTextOfLatestToast())
        assertTrue(file.exists())

        // A download cancelled before it is done: the row offers the download again.
        row(list, 1).findViewById<View>(R.id.download).performClick()
        row(list, 1).findViewById<View>(R.id.cancelDownload).performClick()
        // The cancel is sent as a "CancelDownload" broadcast that carries the madinah url.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "CancelDownload" && it.getStringExtra("url") == Constants.azanAudioUrl + "madinah.mp3" })
        assertTrue(shown(row(list, 1), R.id.download))
        // The service is destroyed so it does not outlive this test.
        service.destroy()
    }
}
