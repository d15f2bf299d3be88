/*
 * Robolectric tests that drive the AudioHome screen from end to end. They cover opening with a
 * saved or default reciter, which source the shadow media player gets, the seekbar timer, what
 * plays when a track ends, the reciter and surah panels, and per-surah downloads. setUp clears the
 * process-wide player state through resetAudio and starts TestServer. It then creates
 * BackgroundAudioService and hands over its media browser binder so the screen's bind reaches it,
 * and gives every source 90 s of media that is ready at once. Each test then calls open(), reads
 * views by id through the helpers, and uses idle(ms) to move the paused main looper's clock so
 * timers and track completion run. Downloads are checked by taking started-service intents off the
 * shadow application and running DownloadService by hand.
 */
package com.valnozo.Audio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.service.media.MediaBrowserService
import com.valnozo.waitFor
import org.robolectric.android.controller.ServiceController
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.TestServer
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(AppTestRunner::class)
class AudioHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AudioHome>
    /**
     * Read through controller on every access, so it is the activity built by the latest open();
     * using it before any open() fails because controller is lateinit.
     */
    private val home get() = controller.get()
    /**
     * Looked up on every access, so it shadows whatever player QuranAudioPlayer.mediaPlayer holds
     * at that moment.
     */
    private val player get() = shadowOf(QuranAudioPlayer.mediaPlayer)
    private lateinit var service: ServiceController<BackgroundAudioService>

    @Before
    fun setUp() {
        TestServer.ensureStarted()
        resetAudio()
        // A static flag that outlives each test; it is cleared here so one test's download service
        // does not leak into the next.
        DownloadService.isRunning = false
        // Android binds AudioHome's media browser to the (created) BackgroundAudioService.
        service = Robolectric.buildService(BackgroundAudioService::class.java).create()
        // Maps this process's uid to the app's package, so package lookups made for the binding
        // caller resolve to this app.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        // Robolectric does not bind services on its own; this hands the created service's media
        // browser binder to any bindService for that component, which is how AudioHome's browser
        // connects.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BackgroundAudioService::class.java),
            service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        )
        // Every recitation lasts 90 s and is ready at once, streamed or from a file.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(90_000, 0) }
    }

    private fun open(): AudioHome {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows runs the work the screen posted.
        controller = Robolectric.buildActivity(AudioHome::class.java).setup()
        idle()
        return home
    }

    private fun idle(ms: Long = 0) {
        // The main looper is paused under Robolectric: idleFor moves its clock by ms and runs
        // every task due by then, and the second call runs what those tasks posted for the new
        // time. With ms = 0, only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId gives the drawable resource the image was loaded from, so icons compare
     * against R.drawable ids.
     */
    private fun icon(id: Int) = shadowOf(home.findViewById<ImageView>(id).drawable).createdFromResId
    private fun click(id: Int) { home.findViewById<View>(id).performClick(); idle() }
    /**
     * The surah is zero-padded to three digits: url("basit", 1) is Constants.audioBase +
     * "basit/001.mp3".
     */
    private fun url(folder: String, surah: Int) = Constants.audioBase + folder + "/" + "%03d.mp3".format(surah)

    private fun rows(list: ListView): List<View> {
        // A ListView makes row views only when it is measured and laid out. A fixed 1080 px width
        // and up to 20000 px of height let every row of these short lists be created, so the
        // children returned are all the rows, in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun confirm() {
        // Clicks the action button of the most recently shown dialog, so a dialog must have been
        // shown; the idle lets the confirmed work run.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action).performClick()
        idle()
    }

    @Test
    fun opensPlayingDefaultReciterStreamsAndDownloadsThenPauseSeekStop() {
        // With the storage permission the app may use the local file; the next test shows that
        // without it nothing is downloaded.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        assertEquals("Abdul Basit Abdus Samad", text(R.id.reciterName))
        assertEquals("Hafs 'an 'Asim", text(R.id.rewayat))
        assertEquals("Al-Fatihah (7)", text(R.id.surahName))
        // No local file: the stand-in server's stream plays ...
        assertEquals(DataSource.toDataSource(url("basit", 1)), player.dataSource)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals(R.drawable.pause, icon(R.id.playImg))
        // The 90_000 ms from the media info provider, written as hours, minutes and seconds.
        assertEquals("00:01:30", text(R.id.totalDuration))
        // ... and the file is downloaded at the same time.
        val download = shadowOf(app).nextStartedService
        // nextStartedService takes the oldest queued startService intent off the shadow
        // application; the first one here is the download request.
        assertEquals(DownloadService::class.java.name, download.component!!.className)
        assertEquals(url("basit", 1), download.getStringExtra("url"))
        val file = File(download.getStringExtra("filePath")!!)
        assertEquals(Utils.getFilePath("basit", 1), file.path)
        // Robolectric only records startService calls, so the service is built with that intent
        // and given one start command to run the download against TestServer.
        Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1)
        // The file exists only once the download has finished, so it is awaited with waitFor
        // rather than asserted at once.
        waitFor("the downloaded file") { file.exists() }

        // The one-second timer shows the elapsed time and moves the seekbar (in seconds).
        idle(5_500)
        val seekbar = home.findViewById<SeekBar>(R.id.seekbar)
        // The seekbar counts seconds, so 90_000 ms gives a max of 90. After the 5.5 s idle the
        // one-second timer has ticked four or five times, depending on where its first tick fell.
        assertEquals(90, seekbar.max)
        assertTrue(seekbar.progress in 4..5)
        // Building the expected text from the progress holds only for single-digit seconds, which
        // 4 and 5 are.
        assertEquals("00:00:0${seekbar.progress}", text(R.id.timePassed))
        seekbar.progress = 60
        // Setting progress in code does not call onStopTrackingTouch, and the seek is made only
        // when the touch ends, so the listener is called by hand.
        shadowOf(seekbar).onSeekBarChangeListener.onStopTrackingTouch(seekbar)
        idle()
        // 60 seekbar seconds become a seek to 60_000 ms.
        assertEquals(60_000, QuranAudioPlayer.mediaPlayer.currentPosition)

        click(R.id.play)
        assertFalse(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals(R.drawable.play, icon(R.id.playImg))
        click(R.id.play)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals(R.drawable.pause, icon(R.id.playImg))
        click(R.id.stop)
        // After stop the player is neither playing nor paused, and the timer text and seekbar go
        // back to zero.
        assertFalse(QuranAudioPlayer.isPlaying || QuranAudioPlayer.isPaused)
        assertEquals(R.drawable.play, icon(R.id.playImg))
        assertEquals("00:00:00", text(R.id.timePassed))
        assertEquals(0, seekbar.progress)
    }

    /**
     * generateSequence stops at the first null, so this empties the whole started-service queue
     * and keeps only the DownloadService intents. The others are dropped, and a later call sees
     * only services started after this one.
     */
    private fun startedDownloads(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == DownloadService::class.java.name }.toList()

    /**
     * The row's count view holds the surah number; first throws if no laid-out row has it.
     */
    private fun row(list: ListView, surah: Int) =
        rows(list).first { it.findViewById<TextView>(R.id.count).text == surah.toString() }

    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun localFilePlaysWhenStoragePermissionIsHeldElseTheStream() {
        val path = Utils.getFilePath("basit", 103)
        // The shadow player never decodes these bytes; only the file's existence and the metadata
        // below matter.
        File(path).writeBytes(ByteArray(100))
        // The retriever reports 60_000 ms for this path, so the total shown for the local file is
        // 00:01:00 rather than the provider's 90 s.
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        // The saved reciter and its saved surah decide what open() plays: here Al-Asr, surah 103.
        SettingsStore.setLastPlayedReciter(app, "basit")
        SettingsStore.setLastPlayedSurah(app, "basit", 103)
        // Without the storage permission the file is not read: the stream plays and nothing is downloaded.
        open()
        assertEquals("Al-Asr (3)", text(R.id.surahName))
        assertEquals(DataSource.toDataSource(url("basit", 103)), player.dataSource)
        assertTrue(startedDownloads().isEmpty())
        click(R.id.stop)
        // The first screen is torn down before another is built; the player's state lives on in
        // QuranAudioPlayer.
        controller.pause().stop().destroy()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        assertEquals(DataSource.toDataSource(path), player.dataSource)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals("00:01:00", text(R.id.totalDuration))
        // The surah is on disk, so no download is started.
        assertTrue(startedDownloads().isEmpty())
    }

    @Test
    fun whenATrackEndsTheNextFollowsFavouritesRepeatShuffleOrTheReciterList() {
        // Each track lasts 90 s, so a 90 s idle runs it to completion; end returns the name of the
        // surah that follows.
        val end = { idle(90_000); text(R.id.surahName) }
        SettingsStore.setLastPlayedReciter(app, "basit")
        SettingsStore.setLastPlayedSurah(app, "basit", 112)
        open()
        assertEquals("Al-Ikhlas (4)", text(R.id.surahName))
        // No favourites: the reciter's next surah, wrapping from the last to the first.
        assertEquals("Al-Falaq (5)", end())
        // From 112 the reciter's list (1, 103, 108, 110, 112, 113, 114) gives 113, then 114, then
        // wraps to 1.
        assertEquals("An-Nas (6)", end())
        assertEquals("Al-Fatihah (7)", end())
        assertEquals(DataSource.toDataSource(url("basit", 1)), player.dataSource)
        // Favourites: the next favourite after the current surah, else the first favourite.
        SettingsStore.setAudioFavoriteSurahs(app, "basit", "108,113")
        // From surah 1 the next favourite is 108, then 113. After 113, the last favourite, it goes
        // back to 108.
        assertEquals("Al-Kawthar (3)", end())
        assertEquals("Al-Falaq (5)", end())
        assertEquals("Al-Kawthar (3)", end())
        // Repeat: the same surah again.
        click(R.id.repeat)
        assertTrue(QuranAudioPlayer.isRepeat)
        assertEquals("Al-Kawthar (3)", end())
        assertEquals("Al-Kawthar (3)", end())
        click(R.id.repeat)
        assertFalse(QuranAudioPlayer.isRepeat)
        // Shuffle: another of the reciter's surahs each time, any of them, the last one too.
        click(R.id.shuffle)
        assertTrue(QuranAudioPlayer.isShuffle)
        val basit = setOf(1, 103, 108, 110, 112, 113, 114)
        val seen = HashSet<Int>()
        var current = QuranAudioPlayer.currentSurahNo
        var rounds = 0
        // The loop ends once all seven surahs have been seen. The cap of 200 rounds turns a
        // shuffle that never reaches one of them into a failure at the assertEquals below rather
        // than an endless loop.
        while (seen != basit && rounds++ < 200) {
            idle(90_000)
            val next = QuranAudioPlayer.currentSurahNo
            // Shuffle never repeats the current surah while the reciter has more than one.
            assertTrue("$next after $current", next != current && next in basit)
            assertEquals(DataSource.toDataSource(url("basit", next)), player.dataSource)
            seen.add(next)
            current = next
        }
        assertEquals(basit, seen)
        // A reciter with a single surah: shuffle plays it again.
        QuranAudioPlayer.currentReciter!!.surahs = "112"
        // The reciter's surahs are cut in place to the one it is playing, leaving shuffle nothing
        // else to choose.
        QuranAudioPlayer.currentSurahNo = 112
        idle(90_000)
        assertEquals(112, QuranAudioPlayer.currentSurahNo)
        assertEquals(DataSource.toDataSource(url("basit", 112)), player.dataSource)
    }

    @Test
    fun playbackPreparingIgnoresSeekAndDurationAndTheTotalIsTheCurrentSurahs() {
        open()
        val seekbar = home.findViewById<SeekBar>(R.id.seekbar)
        val surahs = home.findViewById<ListView>(R.id.allSurahsListView)
        // Opens the surah panel and clicks the row of that surah with its position. The 500 ms
        // idle is shorter than the preparation delays set below, so the new source is still
        // preparing when pick returns.
        val pick = { surah: Int ->
            click(R.id.allSurahs)
            val at = rows(surahs).indexOf(row(surahs, surah))
            surahs.performItemClick(row(surahs, surah), at, at.toLong())
            idle(500)
        }
        // The stream of 103 takes 3 s to prepare; the players refuse calls in a state where
        // Android refuses them.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(90_000, 3_000) }
        player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        shadowOf(QuranAudioPlayer.durationPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        pick(103)
        seekbar.progress = 30
        shadowOf(seekbar).onSeekBarChangeListener.onStopTrackingTouch(seekbar)
        // The seek to 30 was asked for while 103 was still preparing, and the duration reads 0
        // until preparation ends.
        assertEquals(0, QuranAudioPlayer.getDuration())
        // Past the 3 s preparation, the stream of 103 plays.
        idle(3_000)
        assertEquals(DataSource.toDataSource(url("basit", 103)), player.dataSource)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)

        // A failed duration lookup is asked again; a lookup overtaken by another surah's is dropped.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(90_000, -1) }
        pick(108)
        // The duration lookup for 108 fails through the duration player's error listener, and the
        // screen asks again.
        shadowOf(QuranAudioPlayer.durationPlayer).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        val seconds = mapOf(url("basit", 110) to 30, url("basit", 112) to 45)
        // From here 110 lasts 30 s, 112 lasts 45 s and any other source 60 s, each after 2 s of
        // preparation, so the repeated lookup for 108 yields 60.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            MediaInfo(1000 * (seconds.entries.firstOrNull { DataSource.toDataSource(it.key) == source }?.value ?: 60), 2_000)
        }
        idle(4_000)
        assertEquals(60, seekbar.max)
        // 112 is picked 500 ms after 110, before 110's 2 s lookup ends; that lookup's 30 s is
        // dropped and the total becomes 112's 45 s.
        pick(110)
        pick(112)
        idle(4_000)
        assertEquals(45, seekbar.max)
        assertEquals("00:00:45", text(R.id.totalDuration))
    }

    @Test
    fun aDeniedMicrophoneIsNotAskedAgainAndTheTimerEndsWithTheScreen() {
        open()
        val denied = intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED)
        // The denied storage answer under request code 100 makes the screen ask for another
        // permission, with request code 1.
        home.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), denied)
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        home.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), denied)
        // This is the same object as before, so denying the microphone under code 1 made no new
        // request.
        assertTrue(asked === shadowOf(home).lastRequestedPermission)

        // Left while playing; a status broadcast then restarts the timer; the screen is destroyed.
        controller.pause().stop()
        // While only stopped, the screen still receives this status broadcast and restarts its
        // timer.
        app.sendBroadcast(Intent("AudioStatusChanged"))
        idle(2_000)
        controller.destroy()
        val shown = text(R.id.timePassed)
        idle(3_000)
        // The destroyed screen's views stay readable, and three more seconds change nothing, so
        // the timer ended with the screen.
        assertEquals(shown, text(R.id.timePassed))
    }

    @Test
    fun reciterAndSurahPanelsSwitchPlaybackAndKeepFavourites() {
        open()
        // All reciters (loaded off the main thread), tap one: it plays its first surah.
        click(R.id.allReciters)
        val reciters = home.findViewById<ListView>(R.id.allRecitersListView)
        waitFor("the reciters") { reciters.adapter != null }
        assertEquals(listOf("Abdul Basit Abdus Samad (7 surahs)", "Mahmoud Khalil Al-Husary (4 surahs)",
            "Muhammad Siddiq Al-Minshawi (3 surahs)"),
            rows(reciters).map { it.findViewById<TextView>(R.id.reciterName).text.toString() })
        // Favourite reciters are kept as one string with a comma before each id: the heart of the
        // third row adds ",minshawi".
        rows(reciters)[2].findViewById<View>(R.id.heart).performClick()
        assertEquals(",minshawi", SettingsStore.getAudioFavoriteReciters(app))
        // performItemClick(view, position, id) on the second row plays that reciter's first surah
        // and saves the reciter as the last played.
        reciters.performItemClick(rows(reciters)[1], 1, 1)
        idle()
        assertEquals("Mahmoud Khalil Al-Husary", text(R.id.reciterName))
        assertEquals("Al-Fatihah (7)", text(R.id.surahName))
        assertEquals(DataSource.toDataSource(url("husary", 1)), player.dataSource)
        assertEquals("husary", SettingsStore.getLastPlayedReciter(app))

        // The heart under the player adds the current reciter; the favourites panel lists the
        // current reciter first, then the others; tapping one plays it.
        click(R.id.heartReciter)
        // The current reciter is appended after the favourites already saved.
        assertEquals(",minshawi,husary", SettingsStore.getAudioFavoriteReciters(app))
        assertEquals(R.drawable.heart_fill, icon(R.id.heartReciter))
        click(R.id.favoriteReciters)
        val favouriteReciters = home.findViewById<ListView>(R.id.favoriteRecitersListView)
        // Husary, the current reciter, comes first even though Minshawi was saved first.
        assertEquals(listOf("Mahmoud Khalil Al-Husary (4 surahs)", "Muhammad Siddiq Al-Minshawi (3 surahs)"),
            rows(favouriteReciters).map { it.findViewById<TextView>(R.id.reciterName).text.toString() })
        favouriteReciters.performItemClick(rows(favouriteReciters)[1], 1, 1)
        idle()
        assertEquals("Muhammad Siddiq Al-Minshawi", text(R.id.reciterName))
        assertEquals(DataSource.toDataSource(url("minshawi", 1)), player.dataSource)

        // The reciter's surahs; tap one to play it; hearts make favourites.
        click(R.id.allSurahs)
        val surahs = home.findViewById<ListView>(R.id.allSurahsListView)
        // Minshawi has three surahs: 1, 103 and 108.
        assertEquals(listOf("Al-Fatihah", "Al-Asr", "Al-Kawthar"),
            rows(surahs).map { it.findViewById<TextView>(R.id.surahName).text.toString() })
        row(surahs, 108).findViewById<View>(R.id.heart).performClick()
        assertEquals(",108", SettingsStore.getAudioFavoriteSurahs(app, "minshawi"))
        // 103 is the second row, hence position 1.
        surahs.performItemClick(row(surahs, 103), 1, 1)
        idle()
        assertEquals("Al-Asr (3)", text(R.id.surahName))
        assertEquals(DataSource.toDataSource(url("minshawi", 103)), player.dataSource)
        assertEquals(103, SettingsStore.getLastPlayedSurah(app, "minshawi"))
        click(R.id.heartSurah)
        // Favourite surahs are saved per reciter, in the order they were added.
        assertEquals(",108,103", SettingsStore.getAudioFavoriteSurahs(app, "minshawi"))

        // Favourite surahs: the current one first, then the others; tap one to play it.
        click(R.id.favoriteSurahs)
        val favouriteSurahs = home.findViewById<ListView>(R.id.favoriteSurahsListView)
        // Al-Asr is current, so it leads even though Al-Kawthar was added first.
        assertEquals(listOf("Al-Asr", "Al-Kawthar"),
            rows(favouriteSurahs).map { it.findViewById<TextView>(R.id.surahName).text.toString() })
        favouriteSurahs.performItemClick(rows(favouriteSurahs)[1], 1, 1)
        idle()
        assertEquals("Al-Kawthar (3)", text(R.id.surahName))
        assertEquals(DataSource.toDataSource(url("minshawi", 108)), player.dataSource)
    }

    @Test
    fun surahDownloadsShowProgressCancelDeleteAndDownloadAll() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SettingsStore.setLastPlayedReciter(app, "minshawi")
        open()
        click(R.id.stop)
        // Empties the started-service queue, including any download started when the screen
        // opened, so single() below sees only the tap's request.
        startedDownloads()
        click(R.id.allSurahs)
        val surahs = home.findViewById<ListView>(R.id.allSurahsListView)
        val visible = { id: Int -> home.findViewById<View>(id).visibility == View.VISIBLE }
        assertTrue(visible(R.id.downloadAll))

        // Download one surah through DownloadService and the stand-in server.
        row(surahs, 103).findViewById<View>(R.id.download).performClick()
        idle()
        assertTrue(shown(row(surahs, 103), R.id.cancelDownload))
        val request = startedDownloads().single()
        assertEquals(url("minshawi", 103), request.getStringExtra("url"))
        Robolectric.buildService(DownloadService::class.java, request).create().startCommand(0, 1)
        waitFor("the download to end") { shown(row(surahs, 103), R.id.removeDownload) }
        assertTrue(File(Utils.getFilePath("minshawi", 103)).exists())

        // Progress as DownloadService reports it: percent and time left on the row.
        val progress = Intent("DownloadCallbacks").putExtra("from", "downloadProgress")
            .putExtra("url", url("minshawi", 108)).putExtra("progress", "40").putExtra("timeLeft", "5 sec left")
        // The broadcast carries the extras DownloadService sends with a progress report (from,
        // url, progress and time left); no service runs for 108.
        app.sendBroadcast(progress)
        idle()
        assertEquals("40%", row(surahs, 108).findViewById<TextView>(R.id.percentage).text.toString())
        assertEquals("5 sec left", row(surahs, 108).findViewById<TextView>(R.id.timeLeft).text.toString())
        // The cancel-all control shows while a download is in progress.
        assertTrue(visible(R.id.cancelAll))
        // Cancel it: the service is told, the row offers the download again.
        row(surahs, 108).findViewById<View>(R.id.cancelDownload).performClick()
        idle()
        assertTrue(shown(row(surahs, 108), R.id.download))
        // Cancelling sends a CancelDownload broadcast with the surah's url; broadcastIntents
        // records every sent broadcast, and the last such one is checked.
        assertEquals(url("minshawi", 108), shadowOf(app).broadcastIntents
            .last { it.action == "CancelDownload" }.getStringExtra("url"))

        // Delete one file (after confirming).
        row(surahs, 103).findViewById<View>(R.id.removeDownload).performClick()
        // Deleting waits for the confirmation dialog.
        confirm()
        assertFalse(File(Utils.getFilePath("minshawi", 103)).exists())
        assertTrue(shown(row(surahs, 103), R.id.download))

        // Download all (after confirming the free space), then delete all.
        click(R.id.downloadAll)
        confirm()
        // The downloads finish only after the confirm returns, so each file is awaited.
        waitFor("all files") { (listOf(1, 103, 108).all { File(Utils.getFilePath("minshawi", it)).exists() }) }
        waitFor("delete all") { visible(R.id.deleteAll) }
        click(R.id.deleteAll)
        // Delete all also asks first; afterwards every row offers its download again.
        confirm()
        assertTrue(listOf(1, 103, 108).none { File(Utils.getFilePath("minshawi", it)).exists() })
        assertTrue(visible(R.id.downloadAll))
        assertTrue(rows(surahs).all { shown(it, R.id.download) })
    }
}

/** The player and the service's state are process-wide: every test starts from an idle player. */
internal fun resetAudio() {
    QuranAudioPlayer.reset()
    QuranAudioPlayer.durationPlayer.reset()
    // The same two players serve every test, and one test switches them to EMULATE, so SILENT is
    // restored here and later tests start lenient.
    shadowOf(QuranAudioPlayer.mediaPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.SILENT
    shadowOf(QuranAudioPlayer.durationPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.SILENT
    QuranAudioPlayer.isRepeat = false
    QuranAudioPlayer.isShuffle = false
    QuranAudioPlayer.currentReciter = null
    QuranAudioPlayer.audioCallbacks.clear()
    BackgroundAudioService.isAzan = false
    BackgroundAudioService.isRunning = false
}
