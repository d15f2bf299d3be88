/*
 * Exercises CalendarHome, whose single ListView shows either a month of prayer times or a year of
 * Islamic events, loaded in the background and paged with next and previous buttons. setUp fixes
 * Cairo, time zone "2", auto location off and the Egypt method, so expected times can be computed
 * with AzanUtils from the same inputs. Row 0 of every table is a title row, so counts are days or
 * events plus one and data starts at index 1. Tables are awaited with waitFor because they arrive
 * later; the share test follows the list to a JPEG in the cache reached through a FileProvider
 * URI.
 */
package com.valnozo.calendar

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.storeCairo
import com.valnozo.util.AzanUtils
import com.valnozo.util.MyTimeUtils
import com.valnozo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(AppTestRunner::class)
class CalendarHomeTest {
    private lateinit var app: Application

    /**
     * Stored before each test builds the activity, so the screen and the expected values below
     * share one location, zone and method.
     */
    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        storeCairo(app)
        SettingsStore.setAutoLocation(app, false)
        SettingsStore.setTimeZone(app, "2")
        SettingsStore.setCalculationMethod(app, "Egypt")
    }

    /**
     * Three 50 ms looper steps, for changes that are only posted to the main thread and need no
     * background wait.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Removes all whitespace so a time compares equal whatever spacing or line breaks the row
     * layout adds.
     */
    private fun bare(s: String) = s.replace(Regex("\\s"), "")

    private fun rows(activity: CalendarHome) = activity.findViewById<ListView>(R.id.listView).adapter

    /**
     * Inflates the row fresh from the adapter, with no recycled view, so it shows the adapter's
     * current data.
     */
    private fun row(activity: CalendarHome, i: Int) =
        activity.findViewById<ListView>(R.id.listView).let { it.adapter.getView(i, null, it) }

    private fun text(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Both conditions are needed: the count alone could match while the list still holds a
     * different adapter.
     */
    private fun waitForTable(activity: CalendarHome, rowsExpected: Int) =
        waitFor("table of $rowsExpected rows") { rows(activity)?.count == rowsExpected && rows(activity) is PrayTimesAdapter }

    @Test
    fun monthTablePagesByGregorianAndHijriMonth() {
        val activity = Robolectric.buildActivity(CalendarHome::class.java).setup().get()
        val month = Calendar.getInstance()
        // A 31-day month gives 32 rows, the title row plus one per day.
        waitForTable(activity, month.getActualMaximum(Calendar.DAY_OF_MONTH) + 1)
        assertEquals(MyTimeUtils.getGregorianMonthYear(app, 0), activity.findViewById<TextView>(R.id.cMonth).text.toString())

        // Next month, twice, then back once: the table of next month, with its own day-1 times.
        activity.findViewById<Button>(R.id.nextMonth).performClick()
        activity.findViewById<Button>(R.id.nextMonth).performClick()
        activity.findViewById<Button>(R.id.preMonth).performClick()
        // next is day 1 of the month after this one; its "MMMM yyyy" form begins the title row of
        // that month's table.
        val next = MyTimeUtils.getGregorianCalendar(1).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val title = MyTimeUtils.getSdfDefault("MMMM yyyy").format(next.timeInMillis)
        // Keyed on the title of row 0 rather than the count, since two months can have the same
        // number of days.
        waitFor("next month's table") { (rows(activity).getItem(0) as PrayTimesModel).title.startsWith(title) }
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, rows(activity).count)
        assertEquals(MyTimeUtils.getGregorianMonthYear(app, 1), activity.findViewById<TextView>(R.id.cMonth).text.toString())
        // Day 1's times computed separately; Calendar.MONTH is 0-based, hence the +1.
        val times = AzanUtils.getAzanTimes(app, "Egypt", 30.0444, 31.2357, SettingsStore.getJuristicMethod(app),
            SettingsStore.getHighLats(app), next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 1, SettingsStore.getFormat(app))
        assertEquals(bare(times.fajrTime), bare(text(row(activity, 1), R.id.fajr)))
        assertEquals(bare(times.ishaTime), bare(text(row(activity, 1), R.id.isha)))

        // Hijri: starts at this Hijri month, rows from day 1 to its last day.
        activity.findViewById<Button>(R.id.hijri).performClick()
        // With no arguments this is today's Hijri date; a Hijri month of 30 days gives 31 rows.
        val hijri = UmmalquraCalendar()
        val hijriTitle = MyTimeUtils.getHijriMonthYear(app, 0)
        waitFor("hijri table") { (rows(activity).getItem(0) as PrayTimesModel).title.startsWith(hijriTitle) }
        assertEquals(hijri.lengthOfMonth() + 1, rows(activity).count)
        assertEquals(MyTimeUtils.getHijriMonthYear(app, 0), activity.findViewById<TextView>(R.id.cMonth).text.toString())
        // The Hijri cell holds the day number on its first line, so only the text before the line
        // break is compared.
        assertEquals("1", text(row(activity, 1), R.id.hijri).substringBefore("\n"))
        assertEquals("2", text(row(activity, 2), R.id.hijri).substringBefore("\n"))
        // In Hijri mode next moves one Hijri month; the title changes after the looper runs, with
        // no background wait.
        activity.findViewById<Button>(R.id.nextMonth).performClick()
        settle()
        assertEquals(MyTimeUtils.getHijriMonthYear(app, 1), activity.findViewById<TextView>(R.id.cMonth).text.toString())
    }

    @Test
    fun eventsOfTheYearMarkTheNextOne() {
        val activity = Robolectric.buildActivity(CalendarHome::class.java).setup().get()
        // The month table loads in the background; it must be in before the events are asked for.
        waitFor("table") { rows(activity) is PrayTimesAdapter }
        // The events adapter replaces the table at once: one row per islamicEvents name plus the
        // title row, so row 2 shows names[1].
        activity.findViewById<Button>(R.id.events).performClick()
        val names = app.resources.getStringArray(R.array.islamicEvents)
        val adapter = rows(activity)
        assertTrue(adapter is EventsAdapter)
        assertEquals(names.size + 1, adapter.count)
        assertEquals(names[1], text(row(activity, 2), R.id.event))

        // Expected: the first event of this Hijri year whose (last) day is today or later.
        val today = UmmalquraCalendar()
        // Packs month and day into one comparable number; Hijri month index 8 and day 27 give 827.
        val key = today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
        // An entry is "m,d" or "m,d-d"; the last day of a span is used, so an event still running
        // today is still next, e.g. "9,21-29" gives 929.
        val next = Constants.islamicEventsArray.indexOfFirst {
            val (m, d) = it.split(",")
            m.toInt() * 100 + d.split("-").last().toInt() >= key
        }
        // Row indexes minus one give event indexes; exactly one is expected marked, or none once
        // every event this year has passed.
        val marked = (1 until adapter.count).filter { (adapter.getItem(it) as EventsModel).upcoming }.map { it - 1 }
        assertEquals(if (next == -1) emptyList() else listOf(next), marked)

        // Next year: nothing is marked.
        activity.findViewById<Button>(R.id.nextMonth).performClick()
        // From the events view, next moves a whole Hijri year, so the header shows
        // getHijriYear(1).
        val nextYear = rows(activity)
        assertEquals(names.size + 1, nextYear.count)
        assertTrue((1 until nextYear.count).none { (nextYear.getItem(it) as EventsModel).upcoming })
        assertEquals(MyTimeUtils.getHijriYear(1), activity.findViewById<TextView>(R.id.cMonth).text.toString())
    }

    @Test
    fun shareSendsTheListAsJpegThroughTheFileProvider() {
        val activity = Robolectric.buildActivity(CalendarHome::class.java).setup().get()
        waitFor("table") { rows(activity) is PrayTimesAdapter }
        // The image is made in the background before the chooser starts.
        activity.findViewById<android.view.View>(R.id.share).performClick()
        var chooser: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the first one seen is kept and
        // later polls returning null do not erase it.
        waitFor("share sheet") { chooser = shadowOf(app).nextStartedActivity ?: chooser; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI's last segment names the file under cacheDir/images that the provider serves.
        assertEquals("com.valnozo.fileprovider", uri.authority)
        val file = File(File(app.cacheDir, "images"), uri.lastPathSegment!!)
        val bytes = file.readBytes()
        // JPEG data starts with bytes FF D8; more than 100 bytes rules out an empty file.
        assertTrue(bytes.size > 100 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        assertNotEquals(android.view.View.VISIBLE, activity.findViewById<TextView>(R.id.scan).visibility)
    }
}
