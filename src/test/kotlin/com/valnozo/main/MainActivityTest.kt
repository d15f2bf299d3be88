/*
 * Runs MainActivity under Robolectric and checks what its home shows and what it starts.
 * PrayerFixture.storeMakkah writes the stored settings before each test, and restoreZone runs
 * after it. The tests then change SettingsStore values, build the activity with start(), click
 * views, and compare texts, drawable resource ids, stored settings, scheduled AlarmManager alarms
 * and the intents of started activities. Expected prayer times come from PrayerFixture or from
 * TimePrayer directly, and Hijri dates from UmmalquraCalendar, so the checks follow the day the
 * test runs. Tests that restart the screen build a new MainActivity from the recorded restart
 * intent.
 */
package com.valnozo.main

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.valnozo.AppTestRunner
import com.valnozo.PlaceLookup
import com.valnozo.Audio.AudioHome
import com.valnozo.Azan.Settings
import com.valnozo.Azkar.AzkarDetail
import com.valnozo.Azkar.AzkarHome
import com.valnozo.Mosques.MosquesHome
import com.valnozo.Qibla.QiblaHome
import com.valnozo.Quran.QuranHome
import com.valnozo.R
import com.valnozo.about.AboutUs
import com.valnozo.browser.MBrowser
import com.valnozo.calendar.CalendarHome
import com.valnozo.constants.Constants
import com.valnozo.dreams.DreamsHome
import com.valnozo.hadith.HadithDetail
import com.valnozo.hadith.HadithHome
import com.valnozo.help.HelpHome
import com.valnozo.library.TimePrayer
import com.valnozo.model.AzkarCatModel
import com.valnozo.receiver.AzanAlarm
import com.valnozo.receiver.AlertAlarm
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.TafsirHome
import com.valnozo.util.ExpandableHeightGridView
import com.valnozo.util.Utils
import com.valnozo.waitFor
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class MainActivityTest {
    /**
     * The application context: SettingsStore reads and writes through it, and its shadow records
     * started activities and broadcasts.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; the first test shows that the stored place reads Makkah and its zone
     * GMT+3.
     */
    @Before
    fun setUp() = PrayerFixture.storeMakkah(ctx)

    /**
     * Runs after each test. TimeZone.setDefault, used by the Sydney test, changes the zone for the
     * whole JVM rather than for one test.
     */
    @After
    fun tearDown() = PrayerFixture.restoreZone()

    /**
     * setup() takes the screen through create, start and resume and makes it visible, so its views
     * hold their first values.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Runs the tasks queued on the main looper, such as location callbacks and a dialog's
     * dismissal, before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only these six times appear on the home, so expected maps are filtered to these keys before
     * comparison.
     */
    private fun shownTimes(a: MainActivity) = mapOf(
        "fajr" to a.text(R.id.home_fajrTime), "sunrise" to a.text(R.id.home_sunriseTime),
        "dhuhr" to a.text(R.id.home_dhuhrTime), "asr" to a.text(R.id.home_asrTime),
        "maghrib" to a.text(R.id.home_magribTime), "isha" to a.text(R.id.home_ishaTime)
    )

    /**
     * Builds the Umm al-Qura date dayOffset days from now as day, month name and year.
     * Calendar.MONTH is zero-based and indexes the islamic_months array directly.
     */
    private fun hijri(dayOffset: Int): String {
        val u = UmmalquraCalendar()
        u.add(Calendar.DATE, dayOffset)
        val month = ctx.resources.getStringArray(R.array.islamic_months)[u.get(Calendar.MONTH)]
        return "${u.get(Calendar.DAY_OF_MONTH)} $month ${u.get(Calendar.YEAR)}"
    }

    /** Alarms the screen set (Robolectric keeps them per context's AlarmManager). */
    private fun MainActivity.alarmCodes(receiver: Class<*>): Set<Int> {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Each scheduled alarm's PendingIntent is unwrapped with its shadow, and only those whose
        // saved intent targets the receiver class are kept. Their request codes form a set, so two
        // alarms with one code count once.
        return shadowOf(am).scheduledAlarms.map { shadowOf(it.operation) }
            .filter { it.savedIntent.component?.className == receiver.name }.map { it.requestCode }.toSet()
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, which tells icons such as
     * bell and bell_fill apart.
     */
    private fun drawableRes(a: MainActivity, id: Int) =
        shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun homeShowsTimesCountdownCurrentPrayerHijriDateAndMovesByDays() {
        // With a Hijri offset of 1, today's home date ends with hijri(1), the day before with
        // hijri(0) and the day after with hijri(2).
        SettingsStore.setHijriCalOffset(ctx, "1")
        val a = start().get()
        val today = PrayerFixture.expectedTimes(0)
        // sunset, imsak and midnight are in the expected map but not shown, so they are dropped
        // before comparison.
        assertEquals(today.filterKeys { it != "sunset" && it != "imsak" && it != "midnight" }, shownTimes(a))
        // Umm al-Qura: isha 90 minutes after maghrib.
        assertEquals(90, (PrayerFixture.todayAt(today["isha"]!!) - PrayerFixture.todayAt(today["maghrib"]!!)) / 60000)
        assertEquals("Makkah", a.text(R.id.home_location))
        assertEquals("GMT+3", a.text(R.id.home_timezone))
        assertTrue(a.text(R.id.home_date), a.text(R.id.home_date).endsWith(hijri(1)))

        // Countdown, progress and the current prayer's mark.
        val (next, left) = PrayerFixture.next(today)
        val names = mapOf("fajr" to R.string.Fajr, "sunrise" to R.string.Sunrise, "asr" to R.string.Asr,
            "maghrib" to R.string.Maghrib, "isha" to R.string.Isha, "midnight" to R.string.midnight)
        // The dhuhr slot may read Dhuhr or jumaa, since the day may be a Friday; every other name
        // maps one to one.
        if (next == "dhuhr") assertTrue(a.text(R.id.home_nextPrayer) in listOf(ctx.getString(R.string.Dhuhr), ctx.getString(R.string.jumaa)))
        else assertEquals(ctx.getString(names[next]!!), a.text(R.id.home_nextPrayer))
        val timer = PrayerFixture.timerMillis(a.text(R.id.home_timer))
        // Ninety seconds of slack covers the time between computing left and reading the label,
        // and the label's rounding.
        assertTrue("timer ${a.text(R.id.home_timer)} vs $left", Math.abs(timer - left) < 90_000)
        val bar = a.findViewById<ProgressBar>(R.id.home_prayerProgress)
        assertTrue(bar.max > 0 && bar.progress in 0..bar.max)
        // The bar counts minutes, so max minus progress is the minutes left. For example, with 75
        // minutes to go and a max of 300, progress sits near 225, within two either way.
        assertTrue(Math.abs((bar.max - bar.progress) - left / 60000) <= 2)
        // The mark sits on the row of the event before next: next fajr marks isha, next asr marks
        // dhuhr, and with midnight next the isha row is marked too. Exactly one mark may be
        // visible.
        val current = mapOf("fajr" to R.id.home_ishaLine1, "sunrise" to R.id.home_fajrLine1, "dhuhr" to R.id.home_sunLine1,
            "asr" to R.id.home_dhurLine1, "maghrib" to R.id.home_asrLine1, "isha" to R.id.home_magribLine1,
            "midnight" to R.id.home_ishaLine1)
        val lines = listOf(R.id.home_fajrLine1, R.id.home_sunLine1, R.id.home_dhurLine1, R.id.home_asrLine1,
            R.id.home_magribLine1, R.id.home_ishaLine1)
        assertEquals(listOf(current[next]), lines.filter { a.findViewById<View>(it).visibility == View.VISIBLE })

        // The ticking countdown keeps the same target.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // After three seconds of ticking, the timer still counts toward the same next event.
        assertTrue(Math.abs(PrayerFixture.timerMillis(a.text(R.id.home_timer)) - PrayerFixture.next(today).second) < 90_000)

        // A day back, two forward, back to today.
        a.findViewById<View>(R.id.home_moveLeft).performClick()
        // Compares only the shown keys for the day before; the Hijri date moves back one day with
        // it.
        assertEquals(PrayerFixture.expectedTimes(-1).filterKeys { it in shownTimes(a).keys }, shownTimes(a))
        assertTrue(a.text(R.id.home_date).endsWith(hijri(0)))
        a.findViewById<View>(R.id.home_moveRight).performClick()
        a.findViewById<View>(R.id.home_moveRight).performClick()
        assertEquals(PrayerFixture.expectedTimes(1).filterKeys { it in shownTimes(a).keys }, shownTimes(a))
        assertTrue(a.text(R.id.home_date).endsWith(hijri(2)))
        // The home shows tomorrow at this point, so the dhur label reads jumaa only if tomorrow is
        // a Friday.
        val friday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY
        assertEquals(ctx.getString(if (friday) R.string.jumaa else R.string.Dhuhr), a.text(R.id.dhur))
        // Refresh returns to today: today's times and hijri(1).
        a.findViewById<View>(R.id.home_refresh).performClick()
        assertEquals(today.filterKeys { it in shownTimes(a).keys }, shownTimes(a))
        assertTrue(a.text(R.id.home_date).endsWith(hijri(1)))
    }

    @Test
    fun withNoStoredZoneHomeShowsTheDeviceZonesOffsetInForceToday() {
        // An empty stored zone makes the home use the device zone. Sydney's offset is 11 hours in
        // daylight time and 10 otherwise, as the check against the current date decides.
        val sydney = TimeZone.getTimeZone("Australia/Sydney")
        TimeZone.setDefault(sydney)
        SettingsStore.setTimeZone(ctx, "")
        SettingsStore.setCurrentLocationCoordinates(ctx, "-33.87,151.21,0")
        val hours = if (sydney.inDaylightTime(Date())) 11 else 10
        val a = start().get()
        assertEquals("GMT+$hours", a.text(R.id.home_timezone))
        val c = Calendar.getInstance()
        // The expected times use that same offset with dst false, since the offset already
        // includes daylight time. Calendar.MONTH is zero-based, hence the plus one, and the 12h
        // format matches the home's.
        val expected = TimePrayer("Makkah").apply { setJuristic(Constants.standard) }.getTimes(c[Calendar.YEAR],
            c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], listOf(-33.87, 151.21), hours.toDouble(), false, "12h")
        assertEquals(expected.filterKeys { it in shownTimes(a).keys }, shownTimes(a))
    }

    @Test
    fun bellsMuteNightModeThemesAndShowMoreAreStoredShownAndRescheduled() {
        val controller = start()
        val a = controller.get()
        // Azan bell of fajr: on by default, a tap turns it off; the alarm goes at the next resume.
        assertEquals(R.drawable.bell_fill, drawableRes(a, R.id.home_fajr2))
        // The fajr azan alarm is scheduled as soon as the screen opens, because its bell starts
        // filled.
        assertTrue(Constants.REQ_FAJR in a.alarmCodes(AzanAlarm::class.java))
        // A tap stores 0 and swaps the icon at once, but the alarms are rebuilt only at the next
        // resume, checked after pause().resume().
        a.findViewById<View>(R.id.home_fajr2).performClick()
        assertEquals(0, SettingsStore.getFajrAzan(ctx))
        assertEquals(R.drawable.bell, drawableRes(a, R.id.home_fajr2))
        // Sunrise azan is off by default; a tap turns it on.
        a.findViewById<View>(R.id.home_sunrise2).performClick()
        assertEquals(1, SettingsStore.getSunrise(ctx))
        assertEquals(R.drawable.bell_fill, drawableRes(a, R.id.home_sunrise2))
        // Before- and after-alert bells of asr.
        a.findViewById<View>(R.id.home_asr1).performClick()
        a.findViewById<View>(R.id.home_asr3).performClick()
        assertFalse(SettingsStore.isAllowAsrAlert(ctx))
        assertFalse(SettingsStore.isAllowAsrAlert2(ctx))
        assertEquals(R.drawable.bell, drawableRes(a, R.id.home_asr1))
        assertEquals(R.drawable.bell, drawableRes(a, R.id.home_asr3))
        // Rescheduling at resume leaves fajr out, adds sunrise, keeps dhuhr, and drops both asr
        // alerts.
        controller.pause().resume()
        val azans = a.alarmCodes(AzanAlarm::class.java)
        assertFalse(Constants.REQ_FAJR in azans)
        assertTrue(Constants.REQ_SUNRISE in azans && Constants.REQ_DHUR in azans)
        val alerts = a.alarmCodes(AlertAlarm::class.java)
        assertFalse(Constants.REQ_BEFORE_ASR in alerts || Constants.REQ_AFTER_ASR in alerts)

        // Master mute: every alarm goes; unmute brings them back.
        a.findViewById<View>(R.id.allowNotifications).performClick()
        assertFalse(SettingsStore.isAllowNotifications(ctx))
        assertEquals(R.drawable.muted, drawableRes(a, R.id.allowNotifications))
        assertTrue(a.alarmCodes(AzanAlarm::class.java).isEmpty() && a.alarmCodes(AlertAlarm::class.java).isEmpty())
        a.findViewById<View>(R.id.allowNotifications).performClick()
        assertEquals(R.drawable.unmuted, drawableRes(a, R.id.allowNotifications))
        assertTrue(Constants.REQ_DHUR in a.alarmCodes(AzanAlarm::class.java))

        // Show less / show more.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.home_bottomPanel).visibility)
        // showLess hides the bottom panel, relabels itself showMore and stores the collapsed
        // state; a second tap undoes all three.
        a.findViewById<View>(R.id.showLess).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.home_bottomPanel).visibility)
        assertEquals(ctx.getString(R.string.showMore), a.text(R.id.showLess))
        assertFalse(SettingsStore.isPrayerTimesExpand(ctx))
        a.findViewById<View>(R.id.showLess).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.home_bottomPanel).visibility)
        assertTrue(SettingsStore.isPrayerTimesExpand(ctx))

        // Night mode: stored, confirmed, and the screen restarts dark.
        a.findViewById<View>(R.id.nightMode).performClick()
        assertTrue(SettingsStore.isNightMode(ctx))
        assertEquals(ctx.getString(R.string.night_mode_on), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val dark = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(Utils.getDarkThemePosition(), dark.selectedTheme)

        // Theme button: first leaves night mode, then steps through the themes and wraps.
        val themes = Utils.getThemes().size
        // The first tap only leaves night mode and stores theme 8. From there each tap adds one,
        // so themes − 1 − 8 taps reach the last index and one more wraps to 0.
        dark.findViewById<View>(R.id.themes).performClick()
        assertFalse(SettingsStore.isNightMode(ctx))
        assertEquals(8, SettingsStore.getSelectedThemePosition(ctx))
        repeat(themes - 1 - 8) { dark.findViewById<View>(R.id.themes).performClick() }
        assertEquals(themes - 1, SettingsStore.getSelectedThemePosition(ctx))
        dark.findViewById<View>(R.id.themes).performClick()
        assertEquals(0, SettingsStore.getSelectedThemePosition(ctx))
        // A screen built without the restart intent takes the stored theme, 0.
        val light = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(0, light.selectedTheme)
    }

    @Test
    fun firstLaunchChoosesLanguageAndShowsReleaseNotesOnce() {
        // A fresh install ("0") has nothing new to tell.
        assertEquals(View.GONE, start().get().findViewById<View>(R.id.releaseNotesBox).visibility)
        // After an update from an older version the notes of this one show, until closed.
        SettingsStore.setReleaseNotesVersion(ctx, "-1")
        // With first launch set, the same start also opens the language chooser, which is checked
        // after the notes are closed.
        SettingsStore.setFirstLaunch(ctx, true)
        val a = start().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.releaseNotesBox).visibility)
        // The title joins release_notes_title and the app's version code with one space.
        assertEquals(ctx.getString(R.string.release_notes_title) + " " + Utils.getVersionCode(ctx), a.text(R.id.releaseNotesTitle))
        a.findViewById<View>(R.id.closeReleaseNotes).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.releaseNotesBox).visibility)

        // The language chooser: English, Arabic.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val list: ListView = dialog.listView!!
        assertEquals(2, list.adapter.count)
        // Item 1 picks Arabic. idle lets the dismissal run, after which the language is stored as
        // Constants.ar and the screen finishes and restarts.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(Constants.ar, SettingsStore.getLanguage(ctx))
        assertTrue(a.isFinishing)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        // The restarted home is in Arabic, with Arabic digits; neither box shows again.
        val ar = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        // The dhur label must be one of the two listed strings, and the fajr time must use digits
        // in the ٠ to ٩ range followed by the listed suffix.
        assertTrue(ar.text(R.id.dhur), ar.text(R.id.dhur) in listOf("الظهر", "الجمعة"))
        assertTrue(ar.text(R.id.home_fajrTime), ar.text(R.id.home_fajrTime).matches(Regex("[٠-٩]+:[٠-٩]+ ص")))
        assertEquals(View.GONE, ar.findViewById<View>(R.id.releaseNotesBox).visibility)
        // The latest dialog is still the chooser, so the restarted screen opened no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        // Mirrored: the drawer's button at the right; the previous day's arrow, pointing right,
        // right of the next day's.
        assertTrue(ar.findViewById<View>(R.id.menu).left > ar.window.decorView.width / 2)
        assertEquals(View.LAYOUT_DIRECTION_RTL, ar.window.decorView.layoutDirection)
        assertTrue(ar.findViewById<View>(R.id.home_moveLeft).left > ar.findViewById<View>(R.id.home_moveRight).left)
        assertEquals(R.drawable.right_arrow, drawableRes(ar, R.id.home_moveLeft))
        // The Quran reader's and a hadith page's arrows are drawn mirrored, so they point outward too.
        val quran = Robolectric.buildActivity(QuranHome::class.java).setup().get()
        // Copies the stub adab collection into the database path and stores the current version,
        // so HadithDetail has a current copy to show.
        File("stubs/server-files/sunnah/sunnah.adab.db").copyTo(File(ctx.getDatabasePath("sunnah.adab.db").path), true)
        SettingsStore.setSunnahDbVersion(ctx, "adab", Constants.sunnah_db_version)
        val detail = Robolectric.buildActivity(HadithDetail::class.java,
            Intent(ctx, HadithDetail::class.java).putExtra("id_col", "adab").putExtra("id_book", 1)).setup().get()
        // Waits until page 0's fragment has a view before reading its arrows.
        waitFor("the hadith page") { detail.registeredFragments.get(0)?.view != null }
        val page = detail.registeredFragments.get(0).requireView()
        // Each arrow's drawable must be auto-mirrored and laid out right to left.
        for (arrow in listOf(quran.findViewById<ImageView>(R.id.preSurah), page.findViewById(R.id.previous), page.findViewById(R.id.moveToLast)))
            assertTrue(arrow.drawable.isAutoMirrored && arrow.drawable.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    }

    /**
     * Installs PlaceLookup as a shadow for this test; the test sets PlaceLookup.addresses before
     * each fix to choose which addresses that fix meets.
     */
    @Test
    @Config(shadows = [PlaceLookup::class])
    fun autoLocationStoresTheFixThePlaceAndTheCountrysRules() {
        SettingsStore.setAutoLocation(ctx, true)
        // The fine-location permission and an enabled GPS provider are both set before start()
        // builds the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Each fix is stamped with the current time.
        fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        }

        // No address for the fix: the coordinates are kept, the name stays, the method falls back.
        PlaceLookup.addresses = emptyList()
        val first = start().get()
        // The fix is stored as latitude, longitude and 0. With no address the method is reset to
        // MWL, polled with waitFor, while the place name stays Makkah and locFound stays false.
        shadowOf(lm).simulateLocation(fix(24.4672, 39.6111))
        idle()
        assertEquals("24.4672,39.6111,0", SettingsStore.getCurrentLocationCoordinates(ctx))
        waitFor("method reset") { SettingsStore.getCalculationMethod(ctx) == Constants.MWL }
        assertEquals("Makkah", first.text(R.id.home_location))
        assertFalse(first.locFound)

        // Lahore, Pakistan: Karachi method and the Hanafi Asr.
        PlaceLookup.addresses = listOf(Address(java.util.Locale.US).apply {
            locality = "Lahore"; adminArea = "Punjab"; countryName = "Pakistan"; countryCode = "PK"
        })
        val a = start().get()
        shadowOf(lm).simulateLocation(fix(31.5204, 74.3587))
        idle()
        waitFor("address shown") { a.text(R.id.home_location) == "Lahore" }
        assertEquals("31.5204,74.3587,0", SettingsStore.getCurrentLocationCoordinates(ctx))
        assertEquals("Lahore", SettingsStore.getCurrentLocation(ctx))
        assertEquals("Karachi", SettingsStore.getCalculationMethod(ctx))
        assertEquals(Constants.hanafi, SettingsStore.getJuristicMethod(ctx))
        assertTrue(a.locFound)
    }

    @Test
    fun drawerMenuAndHomeShortcutsOpenEachScreen() {
        val a = start().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val screens = mapOf(
            R.id.quran to QuranHome::class.java, R.id.settings to Settings::class.java, R.id.qibla to QiblaHome::class.java,
            R.id.azkar to AzkarHome::class.java, R.id.mosques to MosquesHome::class.java, R.id.about to AboutUs::class.java,
            R.id.help to HelpHome::class.java, R.id.calendar to CalendarHome::class.java, R.id.audio to AudioHome::class.java,
            R.id.hadith to HadithHome::class.java, R.id.tafsir to TafsirHome::class.java, R.id.dreams to DreamsHome::class.java
        )
        // The drawer is the fragment with id mainMenu, and the home's shortcuts sit under buttons;
        // both must open the same screens.
        val menu = (a as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.mainMenu)!!.requireView()
        val home = a.findViewById<View>(R.id.buttons)
        for ((where, root) in listOf("menu" to menu, "home" to home)) {
            // nextStartedActivity pops one intent per call, so this loop empties the queue and
            // each click's intent is then the next one read.
            while (app.nextStartedActivity != null) { }
            for ((id, screen) in screens) {
                root.findViewById<View>(id).performClick()
                val started = app.nextStartedActivity
                // The message holds where and the view's resource entry name, so a failure shows
                // which button started the wrong screen.
                assertEquals("$where ${ctx.resources.getResourceEntryName(id)}", screen.name, started?.component?.className)
            }
            // website starts an activity with Constants.website in its url extra, and contact
            // opens MBrowser with Constants.contactUs.
            root.findViewById<View>(R.id.website).performClick()
            assertEquals(Constants.website, app.nextStartedActivity.getStringExtra("url"))
            root.findViewById<View>(R.id.contact).performClick()
            app.nextStartedActivity.let {
                assertEquals(MBrowser::class.java.name, it.component!!.className)
                assertEquals(Constants.contactUs, it.getStringExtra("url"))
            }
            // share starts a chooser wrapping an intent whose EXTRA_TEXT is the store link; rateUs
            // views the same link directly.
            root.findViewById<View>(R.id.share).performClick()
            app.nextStartedActivity.let {
                assertEquals(Intent.ACTION_CHOOSER, it.action)
                assertEquals(Constants.storeLink, it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            }
            root.findViewById<View>(R.id.rateUs).performClick()
            app.nextStartedActivity.let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(Constants.storeLink, it.dataString)
            }
        }
        // At least one broadcast with the CloseMenu action was sent during the clicks.
        assertTrue(app.broadcastIntents.any { it.action == "CloseMenu" })
    }

    @Test
    fun firstSixAzkarCategoriesOpenAzkarDetail() {
        val a = start().get()
        // The home grid holds six azkar categories.
        val grid = a.findViewById<ExpandableHeightGridView>(R.id.grid)
        assertEquals(6, grid.adapter.count)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val ids = HashSet<Int>()
        for (i in 0 until 6) {
            val cat = grid.adapter.getItem(i) as AzkarCatModel
            // Each click starts AzkarDetail with the row's index, the category's id and its name,
            // and the screen built from that intent must not finish.
            grid.performItemClick(grid.adapter.getView(i, null, grid), i, i.toLong())
            val intent = app.nextStartedActivity
            assertNotNull(intent)
            assertEquals(AzkarDetail::class.java.name, intent.component!!.className)
            assertEquals(i, intent.getIntExtra(Constants.catIndex, -1))
            assertEquals(cat.id, intent.getIntExtra(Constants.catId, 0))
            assertEquals(cat.name, intent.getStringExtra(Constants.catName))
            ids.add(cat.id)
            val detail = Robolectric.buildActivity(AzkarDetail::class.java, intent).setup().get()
            assertFalse("category $i closed", detail.isFinishing)
        }
        // Six distinct ids show each row opens its own category, and no further start is left in
        // the queue.
        assertEquals(6, ids.size)
        assertNull(app.nextStartedActivity)
    }
}
