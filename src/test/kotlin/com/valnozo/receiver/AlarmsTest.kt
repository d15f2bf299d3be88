/*
 * Checks the alarm side of the app under Robolectric. It verifies that AzanUtils.setAlarms
 * schedules azan and before/after alert alarms at the times PrayerFixture gets from TimePrayer. It
 * verifies that AzanAlarm and AlertAlarm act on or drop a delivered intent by its code, its
 * lateness and the stored switches, and that boot and time-zone broadcasts rebuild the schedule.
 * Each test starts from the fixture's stored place, with the device zone set to match, and puts
 * the zone back afterwards. Scheduled alarms are read from the shadow AlarmManager and told apart
 * by the receiver class in their PendingIntent and by request code.
 */
package com.valnozo.receiver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.valnozo.AppTestRunner
import com.valnozo.Audio.BackgroundAudioService
import com.valnozo.Azan.Transparent
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.main.PrayerFixture
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class AlarmsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the service from the context again.
     */
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * 24 × 60 × 60 × 1000 ms; it moves a prayer time that has already passed today to the same
     * clock time tomorrow.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        // This must come before any call that reads settings or turns times into millis, because
        // it sets the default zone that todayAt and the app both use.
        PrayerFixture.storeMakkah(ctx)
        // The device can play every sound file it is given (one minute long).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * Restores the zone saved by the first storeMakkah, so test classes that run later in the same
     * JVM see the original device zone.
     */
    @After
    fun tearDown() = PrayerFixture.restoreZone()

    /**
     * Runs the tasks queued on the main looper, such as posted notification work and
     * service-connection callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * AzanAlarm, AlertAlarm and the widget receiver all share one AlarmManager, so alarms are
     * filtered by the target class and keyed by request code; if two alarms shared a code,
     * associateBy would keep the last.
     */
    private fun alarms(receiver: Class<*>): Map<Int, ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
            .associateBy { shadowOf(it.operation).requestCode }

    /**
     * Passes when the trigger is within 5,000 ms either side of the expected time, so 12:20:03
     * against 12:20:00 passes; the message carries both values.
     */
    private fun assertAt(expected: Long, alarm: ShadowAlarmManager.ScheduledAlarm?, what: String) {
        assertNotNull(what, alarm)
        assertTrue("$what at ${alarm!!.triggerAtTime}, expected $expected", Math.abs(alarm.triggerAtTime - expected) < 5_000)
    }

    @Test
    fun setAlarmsSchedulesTheEnabledAzansAndAlertsAtTheComputedTimes() {
        // Turns the asr azan off, so REQ_ASR must be missing from the azan key set below.
        SettingsStore.setAsrAzan(ctx, 0)
        SettingsStore.setAllowDhurAlert(ctx, false)
        // Turns off the maghrib alert that the test later expects under REQ_AFTER_MAGRIB, so that
        // alert must not be scheduled.
        SettingsStore.setAllowMagribAlert2(ctx, false)
        // Stored with a minus sign for the before-alert, but the scheduled alert carries 15
        // minutes; the isha offset of 20 becomes a 20-minute after-alert.
        SettingsStore.setAsrAlertOffset(ctx, "-15")
        SettingsStore.setIshaAlertOffset2(ctx, "20")
        AzanUtils.setAlarms(ctx)

        val t = PrayerFixture.expectedTimes(0)
        val now = System.currentTimeMillis()
        fun today(key: String) = PrayerFixture.todayAt(t[key]!!)
        // Azans use the next occurrence: at 8:00 pm, a 5:20 am fajr today has passed, so it is
        // expected at 5:20 am tomorrow (today's time plus one day).
        fun next(key: String) = today(key).let { if (it < now) it + day else it }

        // Azan: fajr, dhuhr, maghrib and isha on by default, asr switched off, sunrise off by default.
        val azans = alarms(AzanAlarm::class.java)
        // Checks the exact set: the disabled asr azan and the sunrise azan, which is off by
        // default, must both be absent.
        assertEquals(setOf(Constants.REQ_FAJR, Constants.REQ_DHUR, Constants.REQ_MAGRIB, Constants.REQ_ISHA), azans.keys)
        for ((code, key) in listOf(Constants.REQ_FAJR to "fajr", Constants.REQ_DHUR to "dhuhr",
                Constants.REQ_MAGRIB to "maghrib", Constants.REQ_ISHA to "isha")) {
            assertAt(next(key), azans[code], key)
            val intent = shadowOf(azans[code]!!.operation).savedIntent
            // Each intent carries its own request code and its trigger time as a millis string;
            // AzanAlarm later checks that time against now.
            assertEquals(code, intent.getIntExtra(Constants.key_azan_alarm_code, 0))
            assertTrue(Math.abs(intent.getStringExtra(Constants.key_azan_alarm_time)!!.toLong() - next(key)) < 5_000)
        }

        // Before-alerts (type 1) at the next prayer minus the minutes, when still ahead; sunrise: 30.
        val alerts = alarms(AlertAlarm::class.java)
        // Request code mapped to prayer key and minutes; sunrise keeps its default of 30, and asr
        // takes 15 from the "-15" offset.
        val before = mapOf(Constants.REQ_BEFORE_FAJR to ("fajr" to 30), Constants.REQ_BEFORE_SUNRISE to ("sunrise" to 30),
            Constants.REQ_BEFORE_ASR to ("asr" to 15), Constants.REQ_BEFORE_MAGRIB to ("maghrib" to 30),
            Constants.REQ_BEFORE_ISHA to ("isha" to 30))
        assertFalse(Constants.REQ_BEFORE_DHUR in alerts)
        for ((code, e) in before) {
            val at = next(e.first) - e.second * 60_000L
            // Skips alerts that are already past or due within a second, since whether those are
            // still scheduled depends on when the test runs.
            if (at <= now + 1000) continue
            assertAt(at, alerts[code], "before ${e.first}")
            val intent = shadowOf(alerts[code]!!.operation).savedIntent
            assertEquals(1, intent.getIntExtra(Constants.key_alert_type, 0))
            assertEquals(e.second, intent.getIntExtra(Constants.key_alert_min, 0))
        }
        // After-alerts (type 2) at today's prayer plus the minutes, only when still ahead.
        val after = mapOf(Constants.REQ_AFTER_FAJR to ("fajr" to 30), Constants.REQ_AFTER_DHUR to ("dhuhr" to 30),
            Constants.REQ_AFTER_ASR to ("asr" to 30), Constants.REQ_AFTER_ISHA to ("isha" to 20))
        assertFalse(Constants.REQ_AFTER_MAGRIB in alerts || Constants.REQ_AFTER_SUNRISE in alerts)
        for ((code, e) in after) {
            // After-alerts count from today's prayer, not the next one: a 7:45 pm isha plus 20
            // gives 8:05 pm, and if that has passed the alert must not be scheduled at all.
            val at = today(e.first) + e.second * 60_000L
            if (at <= now) { assertFalse("after ${e.first} is past", code in alerts); continue }
            if (at <= now + 1000) continue
            assertAt(at, alerts[code], "after ${e.first}")
            val intent = shadowOf(alerts[code]!!.operation).savedIntent
            assertEquals(2, intent.getIntExtra(Constants.key_alert_type, 0))
            assertEquals(e.second, intent.getIntExtra(Constants.key_alert_min, 0))
        }

        // Muted: setting the alarms again clears them all.
        SettingsStore.setAllowNotifications(ctx, false)
        // With notifications off, calling setAlarms again removes the alarms set earlier, and does
        // not just skip adding new ones.
        AzanUtils.setAlarms(ctx)
        assertTrue(alarms(AzanAlarm::class.java).isEmpty() && alarms(AlertAlarm::class.java).isEmpty())
    }

    @Test
    fun azanAlarmOpensTransparentWhichPlaysThatPrayersAzan() {
        AzanUtils.setAlarms(ctx)
        // Reuses the scheduled intent, so the extras are the ones AlarmManager would deliver.
        val scheduled = shadowOf(alarms(AzanAlarm::class.java)[Constants.REQ_DHUR]!!.operation).savedIntent
        // Delivered at the prayer time (the extra holds it).
        val intent = Intent(scheduled).putExtra(Constants.key_azan_alarm_time, System.currentTimeMillis().toString())
        AzanAlarm().onReceive(ctx, intent)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = app.nextStartedActivity
        assertEquals(Transparent::class.java.name, started.component!!.className)
        // The "code" extra tells Transparent which prayer's azan to play.
        assertEquals(Constants.REQ_DHUR, started.getIntExtra("code", 0))
        // NEW_TASK is required because the activity is started from a receiver's context, not from
        // an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(app.broadcastIntents.any { it.action == "Azan" })
        // The dhuhr azan alarm is still scheduled after it has been handled.
        assertTrue(Constants.REQ_DHUR in alarms(AzanAlarm::class.java))

        // Transparent binds the media service and has it play the dhuhr azan (default makkah_3).
        System.setProperty("robolectric.bindRealServices", "true")
        // The device knows this app's uid (the media service checks its caller by it).
        shadowOf(ctx.packageManager).setPackagesForUid(android.os.Process.myUid(), ctx.packageName)
        // The property and the service's static player belong to the whole process, so the finally
        // block resets them even when an assertion fails.
        try {
            // setup() takes the activity through create, start and resume; the idle() after it
            // delivers the service connection.
            val transparent = Robolectric.buildActivity(Transparent::class.java, started).setup().get()
            idle()
            assertEquals(Constants.REQ_DHUR, BackgroundAudioService.azanCode)
            assertTrue(BackgroundAudioService.isAzan)
            // Connected, play requested, closed.
            assertTrue(transparent.isFinishing)
            val player = BackgroundAudioService.mp
            assertNotNull("no azan player", player)
            // Builds the expected source as an android.resource URI to the raw makkah_3 file and
            // compares it through DataSource, the form the shadow player records.
            val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.makkah_3}")
            assertEquals(DataSource.toDataSource(ctx, sound), shadowOf(player).dataSource)
            // It can play because setUp gives every data source a one-minute length.
            assertTrue(player!!.isPlaying)
        } finally {
            System.clearProperty("robolectric.bindRealServices")
            BackgroundAudioService.mp?.release()
            BackgroundAudioService.mp = null
        }
    }

    /**
     * Sends AzanAlarm four intents it must drop, each for its own reason, then one it must act on;
     * the 31- and 29-minute cases place the cut-off between them.
     */
    @Test
    fun azanAlarmIgnoresMissingCodeLateDisabledAndMutedAlarms() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Builds the intent directly, the way AlarmManager would deliver it; the time defaults to
        // now.
        fun receive(code: Int, at: Long = System.currentTimeMillis()) {
            AzanAlarm().onReceive(ctx, Intent(ctx, AzanAlarm::class.java)
                .putExtra(Constants.key_azan_alarm_code, code).putExtra(Constants.key_azan_alarm_time, at.toString()))
        }
        // Code 0, the value the test treats as a missing code.
        receive(0)
        receive(Constants.REQ_ASR, System.currentTimeMillis() - 31 * 60_000L)
        SettingsStore.setAsrAzan(ctx, 0)
        receive(Constants.REQ_ASR)
        SettingsStore.setAsrAzan(ctx, 1)
        SettingsStore.setAllowNotifications(ctx, false)
        receive(Constants.REQ_ASR)
        // nextStartedActivity takes from the queue of started activities, so null here means none
        // of the four receives started one.
        assertNull(app.nextStartedActivity)
        // 29 minutes late, enabled and allowed: it plays.
        SettingsStore.setAllowNotifications(ctx, true)
        receive(Constants.REQ_ASR, System.currentTimeMillis() - 29 * 60_000L)
        assertEquals(Transparent::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun alertAlarmPostsTheBeforeOrAfterNotificationWithItsMinutes() {
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        // cancelAll clears any earlier notification, so whatever is read afterwards came from this
        // call; it returns null when nothing was posted under REQ_NOTIFICATION_ALERT.
        fun receive(code: Int, type: Int, min: Int, at: Long = System.currentTimeMillis()): Notification? {
            manager.cancelAll()
            AlertAlarm().onReceive(ctx, Intent(ctx, AlertAlarm::class.java).putExtra(Constants.key_alert_alarm_code, code)
                .putExtra(Constants.key_alert_type, type).putExtra(Constants.key_alert_min, min)
                .putExtra(Constants.key_alert_time, at.toString()))
            idle()
            return nm.getNotification(Constants.REQ_NOTIFICATION_ALERT)
        }
        // Type 1 is a before-alert, and its text counts the minutes remaining.
        val before = receive(Constants.REQ_BEFORE_ASR, 1, 15)!!
        assertEquals("Asr", before.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Time remaining: 15 minutes", before.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Type 2 is an after-alert, and its text counts the minutes since the prayer.
        val after = receive(Constants.REQ_AFTER_ISHA, 2, 20)!!
        assertEquals("Isha", after.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Time since: 20 minutes", after.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it opens the home screen.
        assertEquals("com.valnozo.main.MainActivity", shadowOf(after.contentIntent).savedIntent.component!!.className)

        // Dropped: no code, more than 30 minutes late, that alert switched off, notifications muted.
        assertNull(receive(0, 1, 15))
        assertNull(receive(Constants.REQ_BEFORE_ASR, 1, 15, System.currentTimeMillis() - 31 * 60_000L))
        // Turning off only the isha after-alert drops that alert; the asr before-alert is still
        // allowed until notifications are muted.
        SettingsStore.setAllowIshaAlert2(ctx, false)
        assertNull(receive(Constants.REQ_AFTER_ISHA, 2, 20))
        SettingsStore.setAllowNotifications(ctx, false)
        assertNull(receive(Constants.REQ_BEFORE_ASR, 1, 15))

        // In Arabic, with Arabic digits.
        SettingsStore.setAllowNotifications(ctx, true)
        // Switching the language also changes the notification's title, wording and digits; the 10
        // minutes appear in Arabic-Indic digits.
        SettingsStore.setLanguage(ctx, Constants.ar)
        val ar = receive(Constants.REQ_BEFORE_FAJR, 1, 10)!!
        assertEquals("الفجر", ar.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("الوقت المتبقي: ١٠ دقيقة", ar.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun bootAndTimeOrZoneChangesReschedule() {
        // BootCompleted acts only on ACTION_BOOT_COMPLETED, so another action schedules nothing.
        BootCompleted().onReceive(ctx, Intent("some.other.ACTION"))
        assertTrue(alarms(AzanAlarm::class.java).isEmpty())
        BootCompleted().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Five azan alarms: here asr is still on, unlike the first test where it was switched off
        // and four remained.
        assertEquals(5, alarms(AzanAlarm::class.java).size)

        // Clears every alarm, so the counts below show only what TimeOrZoneChanged schedules.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }
        // Taken before the call, so the upper bound can add the time the call took.
        val before = System.currentTimeMillis()
        TimeOrZoneChanged().onReceive(ctx, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertEquals(5, alarms(AzanAlarm::class.java).size)
        val widget = alarms(MyWidgetReceiver::class.java)[Constants.widgetCode]
        assertNotNull(widget)
        // The widget refresh should fire about a minute after the change: between 59 and 61
        // seconds, plus the time the call itself took.
        assertTrue(widget!!.triggerAtTime - before in 59_000..61_000 + (System.currentTimeMillis() - before))
    }
}
