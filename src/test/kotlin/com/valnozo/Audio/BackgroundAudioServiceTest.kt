/*
 * Robolectric tests for BackgroundAudioService: recitation that outlives AudioHome and is
 * controlled from its notification, and the azan mode begun through Transparent, which a pause or
 * a face-down flip stops. createService builds the service and hands its media browser binder to
 * binds of that component. Robolectric only records startService calls, so deliverStarts takes the
 * queued BackgroundAudioService intents and runs each as a start command on that controller; tap
 * sends a notification PendingIntent and then does the same. Assertions read the last foreground
 * notification and the static state in QuranAudioPlayer and BackgroundAudioService, which setUp
 * clears through resetAudio and by nulling mp.
 */
package com.valnozo.Audio

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Process
import android.service.media.MediaBrowserService
import com.valnozo.AppTestRunner
import com.valnozo.Azan.Transparent
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(AppTestRunner::class)
class BackgroundAudioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<BackgroundAudioService>

    @Before
    fun setUp() {
        resetAudio()
        // The static azan player from an earlier test is dropped, since tests check that it is
        // cleared.
        BackgroundAudioService.mp = null
        // Every source lasts 90 s and is ready at once unless a test sets a delay.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(90_000, 0) }
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    /** The service as Android creates it for a bind; its media browser binder answers binds. */
    private fun createService() {
        service = Robolectric.buildService(BackgroundAudioService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BackgroundAudioService::class.java),
            service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        )
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Read on each access, so after a tap it is the notification posted last; createService must
     * have run first.
     */
    private val notification: Notification get() = shadowOf(service.get()).lastForegroundNotification

    /** Android delivers the start commands that were asked for (activity onStop, media buttons). */
    private fun deliverStarts() {
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == BackgroundAudioService::class.java.name }
            .forEach { service.withIntent(it).startCommand(0, 1) }
        // The one-second idle lets the work posted by those start commands run.
        idle(1_000)
    }

    /** A tap on a notification button or its swipe-away: the media button goes to the service. */
    private fun tap(intent: android.app.PendingIntent) {
        // The idle first lets a broadcast sent by the intent be handled, then deliverStarts runs
        // the service start it led to.
        intent.send()
        idle()
        deliverStarts()
    }

    @Test
    fun recitationGoesOnAfterLeavingAudioHomeAndTheNotificationControlsIt() {
        createService()
        val home = Robolectric.buildActivity(AudioHome::class.java).setup()
        idle()
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)

        home.pause().stop()
        // The activity's onStop asked for a service start, which is delivered before the screen is
        // destroyed.
        deliverStarts()
        home.destroy()
        idle(10_000)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        // Ten seconds of idling moved the position by at least 10_000 ms, so playback went on
        // without the screen.
        assertTrue(QuranAudioPlayer.mediaPlayer.currentPosition >= 10_000)
        assertEquals(Constants.REQ_NOTIFICATION, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("Al-Fatihah (7)", shadowOf(notification).contentTitle)
        assertEquals("Abdul Basit Abdus Samad", shadowOf(notification).contentText)
        // The first action switches between Pause and Play as the state changes.
        assertEquals("Pause", notification.actions[0].title)
        // Memory running low leaves the recitation and its notification alone.
        service.get().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        idle()
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals("Al-Fatihah (7)", shadowOf(notification).contentTitle)

        tap(notification.actions[0].actionIntent)
        assertFalse(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertTrue(QuranAudioPlayer.isPaused)
        assertEquals("Play", notification.actions[0].title)

        tap(notification.actions[0].actionIntent)
        assertTrue(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertEquals("Pause", notification.actions[0].title)

        // Swiping the notification away (its delete intent) stops the recitation and the foreground.
        tap(notification.deleteIntent)
        assertFalse(QuranAudioPlayer.mediaPlayer.isPlaying)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFalse(BackgroundAudioService.isRunning)
    }

    // Transparent (started by the azan alarm) sets azan mode and the prayer before its bind
    // makes Android create the service.
    private fun startDhuhrAzan(): MediaPlayer {
        // Both flags are static and must be set before createService, because the service reads
        // them when it is created.
        BackgroundAudioService.isAzan = true
        BackgroundAudioService.azanCode = Constants.REQ_DHUR
        createService()
        Robolectric.buildActivity(Transparent::class.java,
            Intent(app, Transparent::class.java).putExtra("code", Constants.REQ_DHUR)).setup()
        idle()
        // Throws if the service did not create an azan player.
        return BackgroundAudioService.mp!!
    }

    @Test
    fun anAzanPausedWhileItsSoundLoadsStaysSilent() {
        // The azan's sound takes 2 s to prepare, so the tap below lands while it is still loading.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(90_000, 2_000) }
        val azan = startDhuhrAzan()
        tap(notification.actions[0].actionIntent)
        idle(3_000)
        assertFalse(shadowOf(azan).isReallyPlaying)
        // END is the state after release: once preparation ends during the 3 s idle, the paused
        // azan does not start but is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(azan).state)
        assertNull(BackgroundAudioService.mp)
    }

    @Test
    fun azanPlaysThePrayersSoundAndStopsWhenThePhoneIsTurnedFaceDown() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // An accelerometer must exist for the service to listen for the flip.
        shadowOf(sensors).addSensor(accelerometer)
        SettingsStore.setStopAzanOnFlip(app, true)
        val azan = startDhuhrAzan()
        // The azan player's source is the URI stored as the Dhuhr sound, which by default is this
        // app's raw resource makkah_3.
        assertEquals(DataSource.toDataSource(app, android.net.Uri.parse(SettingsStore.getDhurAudioPath(app))),
            shadowOf(azan).dataSource)
        assertEquals("android.resource://${app.packageName}/${R.raw.makkah_3}", SettingsStore.getDhurAudioPath(app))
        assertTrue(azan.isPlaying)
        assertEquals("Dhuhr", shadowOf(notification).contentTitle)
        assertEquals("It is time for Dhuhr", shadowOf(notification).contentText)

        // Builds an accelerometer reading with only z set: about +9.8 when lying face up, -9.8
        // when face down.
        val event = { z: Float -> SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).build() }
        // Face down without having been face up first (e.g. lying face down already): it goes on.
        shadowOf(sensors).sendSensorEventToListeners(event(-9.8f))
        idle()
        assertTrue(azan.isPlaying)
        // Face up, then face down: the azan stops and the service leaves the foreground.
        shadowOf(sensors).sendSensorEventToListeners(event(9.8f))
        shadowOf(sensors).sendSensorEventToListeners(event(-9.8f))
        idle()
        assertFalse(shadowOf(azan).isReallyPlaying)
        assertNull(BackgroundAudioService.mp)
        // Stopping also unregisters the sensor listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFalse(BackgroundAudioService.isAzan)
    }
}
