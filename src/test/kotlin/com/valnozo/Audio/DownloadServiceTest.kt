/*
 * Robolectric tests for DownloadService. They cover a list fetched from TestServer four at a time,
 * single downloads one after another, repeated start commands, a missing file, and a slow local
 * server used for progress, queue additions and cancelling. start builds the service with an
 * intent and gives it one start command. The service then reports through DownloadCallbacks
 * broadcasts, which the receiver registered in setUp collects in arrival order and which are told
 * apart by their from extra. Downloads finish only after start returns, so tests wait with waitFor
 * for reports, files or the service stopping itself.
 */
package com.valnozo.Audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.valnozo.AppTestRunner
import com.valnozo.TestServer
import com.valnozo.constants.Constants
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
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlin.concurrent.thread

@RunWith(AppTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every DownloadCallbacks broadcast in arrival order; the queue test reads this order.
     */
    private val callbacks = ArrayList<Intent>()

    @Before
    fun setUp() {
        TestServer.ensureStarted()
        // Static flag cleared so a service from an earlier test does not count as running.
        DownloadService.isRunning = false
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { callbacks.add(intent) }
        }, IntentFilter("DownloadCallbacks"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun url(folder: String, surah: Int) = Constants.audioBase + folder + "/" + "%03d.mp3".format(surah)
    private fun path(folder: String, surah: Int) = Utils.getFilePath(folder, surah)
    /**
     * The local copy of the file served for that surah, relative to the working directory, which
     * downloaded bytes are compared against.
     */
    private fun served(folder: String, surah: Int) = File("stubs/server-files/audio/$folder/%03d.mp3".format(surah))

    /**
     * Robolectric only records startService calls, so the service is built with the intent and
     * given one start command with startId 1.
     */
    private fun start(intent: Intent): ServiceController<DownloadService> =
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

    private fun reports(from: String) = callbacks.filter { it.getStringExtra("from") == from }
    private fun urls(from: String) = reports(from).map { it.getStringExtra("url") }

    @Test
    fun downloadsAQueueFromTheServerFourAtATimeAndStops() {
        val surahs = listOf(1, 103, 108, 110, 112, 114)
        // 113 is on disk already: it is skipped, as is the empty entry after the last comma.
        File(path("basit", 113)).writeBytes(ByteArray(10))
        // Each entry is url|path followed by a comma, so the string ends in a comma and 113's
        // entry comes last.
        val list = (surahs + 113).joinToString("") { url("basit", it) + "|" + path("basit", it) + "," }
        val service = start(Intent(app, DownloadService::class.java).putExtra("colModels", list))
        assertTrue(DownloadService.isRunning)
        assertEquals("Download Service",
            shadowOf(shadowOf(service.get()).lastForegroundNotification).contentTitle)

        // Six reports, one for each surah not yet on disk.
        waitFor("all downloads") { reports("downloadSuccess").size == surahs.size }
        assertEquals(surahs.map { url("basit", it) }.toSet(), urls("downloadSuccess").toSet())
        for (surah in surahs) {
            assertTrue(served("basit", surah).readBytes().contentEquals(File(path("basit", surah)).readBytes()))
        }
        // 113's 10 bytes are untouched, so a file already on disk is not fetched again.
        assertEquals(10, File(path("basit", 113)).length())
        // Four are queued at first; the others each wait for a success.
        val firstSuccess = callbacks.indexOfFirst { it.getStringExtra("from") == "downloadSuccess" }
        // Exactly four downloads were queued before the first success, so at most four run at the
        // start.
        assertEquals(4, callbacks.take(firstSuccess).count { it.getStringExtra("from") == "onQueued" })
        assertEquals(surahs.size, reports("onQueued").size)
        waitFor("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun aDownloadAfterAnEarlierOneReportsEachEventOnce() {
        for (surah in listOf(103, 108)) {
            val service = start(Intent(app, DownloadService::class.java)
                .putExtra("url", url("basit", surah)).putExtra("filePath", path("basit", surah)))
            waitFor("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
            // Each service is destroyed before the next is built; both lists then hold each url
            // exactly once, in order.
            service.destroy()
        }
        assertEquals(listOf(url("basit", 103), url("basit", 108)), urls("downloadSuccess"))
        assertEquals(listOf(url("basit", 103), url("basit", 108)), urls("onQueued"))
    }

    @Test
    fun slotsOfFilesOnDiskAndOfFailedDownloadsGoToTheWaitingOnes() {
        val onDisk = listOf(1, 103, 108, 110)
        for (surah in onDisk) File(path("basit", surah)).writeBytes(ByteArray(10))
        // The four on disk are skipped, and 2, 3, 4 and 5 are missing on the server, as the
        // missing-file test shows; their errors free the slots that let 112 download.
        val list = (onDisk + listOf(2, 3, 4, 5, 112)).joinToString("") { url("basit", it) + "|" + path("basit", it) + "," }
        val service = start(Intent(app, DownloadService::class.java).putExtra("colModels", list))
        waitFor("the last download") { urls("downloadSuccess") == listOf(url("basit", 112)) }
        assertEquals(listOf(2, 3, 4, 5).map { url("basit", it) }.toSet(), urls("downloadError").toSet())
        assertTrue(onDisk.all { File(path("basit", it)).length() == 10L })
        waitFor("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun aSecondStartCommandRegistersNothingTwice() {
        val intent = Intent(app, DownloadService::class.java).putExtra("url", url("basit", 103)).putExtra("filePath", path("basit", 103))
        // A second start command, with startId 2, reaches the same service.
        start(intent).startCommand(0, 2)
        for (action in listOf("AddToQueue", "CancelDownload")) {
            // There is exactly one receiver per action after two start commands.
            assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) })
        }
        waitFor("the download") { urls("downloadSuccess") == listOf(url("basit", 103)) }
    }

    @Test
    fun aMissingFileReportsAnErrorAndLeavesNothingOnDisk() {
        val service = start(Intent(app, DownloadService::class.java)
            .putExtra("url", url("basit", 2)).putExtra("filePath", path("basit", 2)))
        waitFor("the error") { reports("downloadError").isNotEmpty() }
        val error = reports("downloadError").single()
        assertEquals(url("basit", 2), error.getStringExtra("url"))
        assertEquals("HTTP_NOT_FOUND", error.getStringExtra("error"))
        assertTrue(reports("downloadSuccess").isEmpty())
        waitFor("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(File(path("basit", 2)).exists())
        // Neither the file nor a .part file is left after the failure.
        assertFalse(File(path("basit", 2) + ".part").exists())
    }

    @Test
    fun reportsProgressAndTimeLeftTakesMoreFromAddToQueueAndCancels() {
        // A slow server on this machine (the host of Constants.server): a 100000-byte file of
        // which 2000 bytes come at once and 2000 more after 700 ms; the rest never comes.
        val slow = ServerSocket(0, 1, java.net.InetAddress.getByName(URI(Constants.server).host))
        val server = thread(isDaemon = true) {
            try {
                slow.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(4096))
                    val out = socket.getOutputStream()
                    // Content-Length lets the service turn bytes into a percentage: 2000 of 100000
                    // bytes is 2% and 4000 is 4%, hence 2..4 below.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000\r\n\r\n".toByteArray())
                    out.write(ByteArray(2000)); out.flush()
                    Thread.sleep(700)
                    out.write(ByteArray(2000)); out.flush()
                    // The connection stays open with no more data, so the download is still
                    // running when it is cancelled.
                    Thread.sleep(20_000)
                }
            } catch (e: Exception) {
            }
        }
        try {
            val slowUrl = "http://${URI(Constants.server).host}:${slow.localPort}/audio/basit/001.mp3"
            val slowPath = path("husary", 1)
            start(Intent(app, DownloadService::class.java).putExtra("url", slowUrl).putExtra("filePath", slowPath))
            waitFor("progress") { reports("downloadProgress").isNotEmpty() }
            val progress = reports("downloadProgress").first()
            assertEquals(slowUrl, progress.getStringExtra("url"))
            // Progress is a whole percent, and the time left is a count of seconds or minutes.
            assertTrue(progress.getStringExtra("progress")!!.toInt() in 2..4)
            assertTrue(progress.getStringExtra("timeLeft")!!, progress.getStringExtra("timeLeft")!!
                .matches(Regex("\\d+ (sec|min) left")))

            // Requests while it runs join the queue, also after earlier ones have finished.
            for ((folder, surah) in listOf("husary" to 112, "husary" to 113, "husary" to 114, "basit" to 112)) {
                app.sendBroadcast(Intent("AddToQueue").putExtra("url", url(folder, surah)).putExtra("filePath", path(folder, surah)))
                waitFor("the added download") { urls("downloadSuccess").contains(url(folder, surah)) }
            }

            // Cancelling by url ends the stalled download: it reports onCancelled and leaves no
            // file.
            app.sendBroadcast(Intent("CancelDownload").putExtra("url", slowUrl))
            waitFor("the cancel") { urls("onCancelled").contains(slowUrl) }
            assertFalse(urls("downloadSuccess").contains(slowUrl))
            assertFalse(File(slowPath).exists())
        } finally {
            // Closing the socket and interrupting the sleeping thread end the server thread, whose
            // exceptions are swallowed.
            slow.close()
            server.interrupt()
        }
    }
}
