/*
 * Robolectric tests cover the Settings screen, an accordion RecyclerView of twelve sections. Each
 * test opens a section through open(), changes its control and then checks SettingsStore. Where
 * the setting affects prayer times, the test also checks the prayer alarms in the shadow
 * AlarmManager, found by PendingIntent request code. Some tests also check activity restarts,
 * dialogs, or the times shown on a freshly built MainActivity. setUp fixes a known starting point:
 * Cairo, manual location, offset "2", zone Africa/Cairo and the Egypt method. The tests compare
 * their results against this start.
 */
package com.valnozo.Azan

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.sysdata.widget.accordion.CollapsedViewHolder
import com.sysdata.widget.accordion.ExpandedViewHolder
import com.valnozo.AppTestRunner
import com.valnozo.PlaceLookup
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.main.MainActivity
import com.valnozo.Azan.settings.AzanAudio
import com.valnozo.receiver.MyWidgetReceiver
import com.valnozo.settings.SettingsStore
import com.valnozo.storeCairo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.valnozo.util.Utils
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

@RunWith(AppTestRunner::class)
@Config(shadows = [PlaceLookup::class])
class SettingsTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        storeCairo(app)
        SettingsStore.setAutoLocation(app, false)
        SettingsStore.setTimeZone(app, "2")
        SettingsStore.setTimeZoneId(app, "Africa/Cairo")
        SettingsStore.setCalculationMethod(app, "Egypt")
    }

    /**
     * Five 50 ms steps of the main looper let the accordion finish its expand and collapse work.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun list(activity: Settings) = activity.findViewById<RecyclerView>(R.id.fancy_accordion_view)

    /** Taps the collapsed row of section [pos] and returns the expanded row. */
    private fun open(rv: RecyclerView, pos: Int): View {
        // findViewHolderForAdapterPosition returns null off screen, so each step scrolls first. It
        // scrolls again after the click because expanding changes the layout.
        rv.scrollToPosition(pos); settle()
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick(); settle()
        rv.scrollToPosition(pos); settle()
        // The click replaces the collapsed holder at this position with an expanded one.
        val holder = rv.findViewHolderForAdapterPosition(pos)!!
        assertTrue("section $pos expanded", holder is ExpandedViewHolder)
        return holder.itemView
    }

    private fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Returns the trigger time of the first alarm whose PendingIntent has this request code, or
     * null if there is none.
     */
    private fun alarmAt(reqCode: Int) = alarms().firstOrNull { shadowOf(it.operation).requestCode == reqCode }?.triggerAtMs

    /**
     * Parses "h:mm a" onto the epoch day in the default zone, then divides by 60000. In UTC, "1:05
     * AM" is 3,900,000 ms, which gives 65. Comparisons are only between values parsed the same
     * way.
     */
    private fun minutes(text: CharSequence) = SimpleDateFormat("h:mm a", Locale.US).parse(text.toString())!!.time / 60000

    private fun homeTimes(): List<Long> {
        // A fresh MainActivity shows the times from the current settings; it is finished once its
        // five times are read.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ids = listOf(R.id.home_fajrTime, R.id.home_dhuhrTime, R.id.home_asrTime, R.id.home_magribTime, R.id.home_ishaTime)
        return ids.map { minutes(home.findViewById<TextView>(it).text) }.also { home.finish() }
    }

    /**
     * Wraps the progress change in start and stop tracking, so code that acts when the drag ends
     * sees the final value.
     */
    private fun drag(bar: SeekBar, progress: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
    }

    @Test
    fun timeSectionsOpenOneAtATimeStoreAndRescheduleAndChangeHomeTimes() {
        // The before times are taken under setUp's Egypt method, before any section changes.
        val before = homeTimes()
        val activity = Robolectric.buildActivity(Settings::class.java).setup().get()
        val rv = list(activity)
        assertEquals(12, rv.adapter!!.itemCount)

        // Time zone, shown under auto location with no stored offset: nothing is stored, the device zone is kept.
        SettingsStore.setAutoLocation(app, true)
        SettingsStore.setTimeZone(app, "")
        var row = open(rv, 4)
        assertEquals("", SettingsStore.getTimeZone(app))
        SettingsStore.setAutoLocation(app, false)

        // Time zone: Asia/Karachi stores its id and "+5.0"; alarms are set again.
        alarms().clear()
        // The spinner follows the order of TimeZone.getAvailableIDs, so the index of an id is also
        // its spinner position.
        val ids = TimeZone.getAvailableIDs()
        row.findViewById<Spinner>(R.id.timezone_spinner).setSelection(ids.indexOf("Asia/Karachi")); settle()
        assertEquals("Asia/Karachi", SettingsStore.getTimeZoneId(app))
        // Karachi is UTC+5, stored as the hours string "5.0".
        assertEquals("5.0", SettingsStore.getTimeZone(app))
        assertTrue(alarmAt(Constants.REQ_FAJR) != null)
        // The offset goes back to "2" for the sections that follow.
        SettingsStore.setTimeZone(app, "2")

        // Calculation method: opening it closes the time-zone section.
        row = open(rv, 5)
        // Opening section 5 collapses section 4.
        assertTrue(rv.findViewHolderForAdapterPosition(4) is CollapsedViewHolder)
        val fajrEgypt = alarmAt(Constants.REQ_FAJR)!!
        row.findViewById<Spinner>(R.id.spinner).setSelection(Constants.calcMethods.indexOf("Karachi")); settle()
        assertEquals("Karachi", SettingsStore.getCalculationMethod(app))
        // Changing the method to Karachi moves the Fajr alarm away from its Egypt time.
        assertNotEquals(fajrEgypt, alarmAt(Constants.REQ_FAJR))

        // Asr method.
        row = open(rv, 6)
        row.findViewById<RadioButton>(R.id.hanafi).performClick(); settle()
        assertEquals(Constants.hanafi, SettingsStore.getJuristicMethod(app))

        // High-latitude rule.
        row = open(rv, 7)
        row.findViewById<Spinner>(R.id.high_spinner).setSelection(2); settle()
        // Spinner position 2 stores Constants.oneSeventh.
        assertEquals(Constants.oneSeventh, SettingsStore.getHighLats(app))

        // Hijri offset: bar 0..6 is -3..+3.
        row = open(rv, 8)
        // Progress 5 minus 3 gives offset 2.
        drag(row.findViewById(R.id.hijri_seekbar), 5)
        assertEquals("2", SettingsStore.getHijriCalOffset(app))
        assertEquals("2", row.findViewById<TextView>(R.id.hijri_offset).text.toString())

        // Prayer offsets: Isha +10 minutes moves the Isha alarm by 10 minutes.
        row = open(rv, 9)
        val isha = alarmAt(Constants.REQ_ISHA)!!
        row.findViewById<Button>(R.id.prayeroffset_isha).performClick()
        // The bar is centred on 60, so progress 70 gives +10 minutes; progress 75 later gives 15.
        drag(row.findViewById(R.id.prayer_seekbar), 70)
        assertEquals("10", SettingsStore.getIshaOffset(app))
        assertEquals("0", SettingsStore.getFajrOffset(app))
        // Adding a day before taking the remainder keeps the difference positive even if the alarm
        // moved across midnight; it must come to 10 minutes within 0.05.
        assertEquals(10.0, ((alarmAt(Constants.REQ_ISHA)!! - isha + 86_400_000L) % 86_400_000L) / 60000.0, 0.05)

        // Before/after alerts: the "after" slot of Asr.
        row = open(rv, 10)
        row.findViewById<Button>(R.id.prayeroffset_after).performClick()
        row.findViewById<Button>(R.id.prayeroffset_asr).performClick()
        drag(row.findViewById(R.id.prayer_seekbar), 75)
        assertEquals("15", SettingsStore.getAsrAlertOffset2(app))
        // The "before" slot keeps -30 while the "after" slot changes.
        assertEquals("-30", SettingsStore.getAsrAlertOffset(app))

        // Only the last section opened is expanded.
        val expanded = (0 until rv.childCount).count { rv.getChildViewHolder(rv.getChildAt(it)) is ExpandedViewHolder }
        assertEquals(1, expanded)

        // The home screen shows the new times: Karachi angles, Hanafi Asr, Isha +10.
        val after = homeTimes()
        assertNotEquals(before[0], after[0])
        assertTrue("hanafi asr later", after[2] > before[2])
    }

    @Test
    fun nightModeThemeAndLanguageSectionsStoreAndRestartTheScreen() {
        val controller = Robolectric.buildActivity(Settings::class.java).setup()
        val rv = list(controller.get())

        var row = open(rv, 2)
        // Turning the switch on stores auto night mode.
        row.findViewById<SwitchCompat>(R.id.nightMode).performClick()
        assertTrue(SettingsStore.isAutoNightMode(app))

        // Colour theme: a tap on the fourth swatch stores it and restarts Settings.
        row = open(rv, 1)
        val grid = row.findViewById<GridView>(R.id.listView)
        grid.adapter.getView(3, null, grid).findViewById<View>(R.id.colorView).performClick(); settle()
        assertEquals(3, SettingsStore.getSelectedThemePosition(app))
        // The restart intent targets Settings and carries ThemeChanged set to true.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(Settings::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("ThemeChanged", false))

        // Language: choosing Arabic stores it, schedules the widget update and restarts Settings.
        val second = Robolectric.buildActivity(Settings::class.java).setup()
        row = open(list(second.get()), 0)
        row.findViewById<Spinner>(R.id.langSpinner).setSelection(Constants.locales.indexOf("ar")); settle()
        assertEquals("ar", SettingsStore.getLanguage(app))
        // The widget update is an alarm whose PendingIntent targets MyWidgetReceiver.
        assertTrue(alarms().any { shadowOf(it.operation).savedIntent.component?.className == MyWidgetReceiver::class.java.name })
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("LanguageChanged", false))
    }

    @Test
    fun locationSectionTakesADeviceFixOrOpensTheSearch() {
        SettingsStore.setAutoLocation(app, true)
        val controller = Robolectric.buildActivity(Settings::class.java).setup()
        val rv = list(controller.get())
        val row = open(rv, 3)
        // The row shows the stored Cairo.
        assertEquals("Cairo", row.findViewById<TextView>(R.id.location_address).text.toString())
        val switch = row.findViewById<SwitchCompat>(R.id.location_switch)

        // Turned off by the user: the manual search opens.
        assertTrue(switch.isChecked)
        switch.performClick(); settle()
        assertEquals(SearchLocation::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // On without the location permission: the switch falls back off, nothing is stored.
        switch.performClick(); settle()
        assertFalse(switch.isChecked)
        // The coordinates stored by storeCairo are unchanged.
        assertEquals("30.0444,31.2357,0", SettingsStore.getCurrentLocationCoordinates(app))

        // With permission, location off: the alert asks for it each time, also after one was closed with back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers off, location counts as disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        switch.performClick(); settle()
        val gpsAlert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(gpsAlert.isShowing)
        gpsAlert.cancel(); settle()
        switch.performClick(); settle()
        // A new dialog instance shows each time, including after the first one was cancelled.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== gpsAlert && ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().cancel()

        // With permission and a device fix: coordinates, address, auto-location and country methods.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.8607; longitude = 67.0011; time = System.currentTimeMillis() }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val karachi = Address(Locale.US).apply { locality = "Karachi"; countryCode = "PK"; latitude = 24.8607; longitude = 67.0011 }
        PlaceLookup.addresses = listOf(karachi)
        alarms().clear()
        switch.performClick()
        // The lookup finishes off the main thread, so the test polls in real time for up to 20
        // seconds and settles on each pass.
        val end = System.currentTimeMillis() + 20_000
        while (SettingsStore.getCurrentLocation(app) != "Karachi" && System.currentTimeMillis() < end) {
            Thread.sleep(50); settle()
        }
        assertEquals("Karachi", row.findViewById<TextView>(R.id.location_address).text.toString())
        assertEquals("24.8607,67.0011,0", SettingsStore.getCurrentLocationCoordinates(app))
        assertTrue(SettingsStore.isAutoLocation(app))
        // Auto location leaves the stored offset empty.
        assertEquals("", SettingsStore.getTimeZone(app))
        // The method comes from Constants.calcMap for the fix's country code PK.
        assertEquals(Constants.calcMap["PK"], SettingsStore.getCalculationMethod(app))
        assertTrue(alarmAt(Constants.REQ_FAJR) != null)

        // Closed, the screen leaves no listener for picked places behind.
        controller.pause().stop().destroy()
        // After destroy, no registered receiver listens for "LocationSelected".
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("LocationSelected") })
    }

    @Test
    fun azanAudioSectionSwitchesAlertSoundAndOpensVoices() {
        val rv = list(Robolectric.buildActivity(Settings::class.java).setup().get())
        val row = open(rv, 11)

        // Notifications off cancels every prayer alarm; on schedules them again.
        val notifications = row.findViewById<SwitchCompat>(R.id.allow_notifications)
        notifications.performClick(); settle()
        assertFalse(SettingsStore.isAllowNotifications(app))
        // Turning notifications off leaves no Fajr alarm; turning them on again sets it back.
        assertEquals(null, alarmAt(Constants.REQ_FAJR))
        notifications.performClick(); settle()
        assertTrue(alarmAt(Constants.REQ_FAJR) != null)

        row.findViewById<SwitchCompat>(R.id.allowFlip).performClick()
        // The flip switch starts on, so one tap turns it off.
        assertFalse(SettingsStore.isStopAzanOnFlip(app))

        // Alert sound of the "after" alert: pick Chime in the popup, confirm.
        row.findViewById<Button>(R.id.prayeroffset_after).performClick()
        row.findViewById<TextView>(R.id.alert_sounds).performClick(); settle()
        // Media info for alert sound 1 lets the shadow player accept its URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Utils.getAlertSoundUri(app, 1)), ShadowMediaPlayer.MediaInfo(1000, 0))
        val popup = ShadowDialog.getLatestDialog()
        val listView = popup.findViewById<ListView>(R.id.listView)
        // A second tap while the first preview still prepares: the first player is released, one sound plays.
        listView.adapter.getView(1, null, listView).performClick()
        // The first player is captured before the second tap replaces it.
        val first = AzanAudio.mp!!
        listView.adapter.getView(1, null, listView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // END means the shadow player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(AzanAudio.mp!!.isPlaying)
        popup.findViewById<TextView>(R.id.done).performClick(); settle()
        // The "after" slot stores "1", while the "before" slot keeps "0".
        assertEquals("1", SettingsStore.getAlertAudio2(app))
        assertEquals("0", SettingsStore.getAlertAudio(app))
        assertEquals("Chime", row.findViewById<TextView>(R.id.alert_sounds).text.toString())

        row.findViewById<TextView>(R.id.azan_sounds).performClick()
        assertEquals(AzanVoices::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Closed and opened again, the section shows "before" selected, and the popup edits "before".
        row.performClick(); settle()
        val again = open(rv, 11)
        again.findViewById<TextView>(R.id.alert_sounds).performClick(); settle()
        val popup2 = ShadowDialog.getLatestDialog()
        val listView2 = popup2.findViewById<ListView>(R.id.listView)
        listView2.adapter.getView(1, null, listView2).performClick()
        popup2.findViewById<TextView>(R.id.done).performClick(); settle()
        // The section reopens with "before" selected, so this pick goes to the "before" slot.
        assertEquals("1", SettingsStore.getAlertAudio(app))
    }
}
