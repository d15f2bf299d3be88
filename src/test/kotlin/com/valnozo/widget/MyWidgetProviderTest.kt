/*
 * Builds the home-screen widget through the shadow AppWidgetManager, using the fixture's stored
 * place. It checks what the widget shows against PrayerFixture: place, times, next prayer, time
 * left, progress bar, hijri date and the marked current row. It checks these in the English
 * left-to-right layout and again in the Arabic right-to-left layout. It also checks the one-minute
 * refresh alarm that a widget update arms, and that MyWidgetReceiver re-arms it when it fires. A
 * missing place makes the widget show the searching text.
 */
package com.valnozo.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.main.PrayerFixture
import com.valnozo.receiver.AzanAlarm
import com.valnozo.receiver.MyWidgetReceiver
import com.valnozo.settings.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(AppTestRunner::class)
class MyWidgetProviderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Before
    fun setUp() = PrayerFixture.storeMakkah(ctx)

    @After
    fun tearDown() = PrayerFixture.restoreZone()

    /**
     * Each call creates a new widget, which runs the provider's update and returns the inflated
     * view, so settings changed between calls show up.
     */
    private fun widget(): View {
        val awm = shadowOf(AppWidgetManager.getInstance(ctx))
        return awm.getViewFor(awm.createWidget(MyWidgetProvider::class.java, R.layout.prayer_widget))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun widgetAlarms() = shadowOf(am).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == MyWidgetReceiver::class.java.name }

    /**
     * Shifts each ASCII digit to the Arabic-Indic digit at the same offset, so "5:20" becomes
     * "٥:٢٠"; other characters stay as they are.
     */
    private fun arabic(s: String) = s.map { if (it in '0'..'9') '٠' + (it - '0') else it }.joinToString("")

    private val names = mapOf("fajr" to R.string.Fajr, "sunrise" to R.string.Sunrise, "dhuhr" to R.string.Dhuhr,
        "asr" to R.string.Asr, "maghrib" to R.string.Maghrib, "isha" to R.string.Isha, "midnight" to R.string.midnight)

    @Test
    fun widgetShowsPlaceNextPrayerTimeLeftTimesAndDateLeftToRightAndRightToLeft() {
        val t = PrayerFixture.expectedTimes(0)
        val v = widget()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.leftLayout).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.rightLayout).visibility)
        assertEquals("Makkah", v.text(R.id.w_location))
        val rows = listOf("fajr" to R.id.w_fajrTime, "dhuhr" to R.id.w_dhuhrTime, "asr" to R.id.w_asrTime,
            "maghrib" to R.id.w_maghribTime, "isha" to R.id.w_ishaTime)
        // The widget shows only the clock part, so " am" or " pm" is cut off before comparing; the
        // failure message names the prayer.
        for ((key, id) in rows) assertEquals(key, t[key]!!.substringBefore(" "), v.text(id))

        val (next, left) = PrayerFixture.next(t)
        val friday = Calendar.getInstance()[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY
        // On a Friday, a dhuhr that is next is shown under the jumaa name.
        val nextName = ctx.getString(if (next == "dhuhr" && friday) R.string.jumaa else names[next]!!)
        assertEquals(nextName, v.text(R.id.w_nextPrayer))
        // Hours and minutes are turned into total minutes ("2" and "05" give 125), and a gap of
        // one minute is allowed for rounding and elapsed time.
        val shownLeft = v.text(R.id.w_hour).toLong() * 60 + v.text(R.id.w_min).toLong()
        assertTrue("$shownLeft min vs $left ms", Math.abs(shownLeft - left / 60_000) <= 1)
        val bar = v.findViewById<ProgressBar>(R.id.w_prayerProgress)
        // The unfilled part of the bar (max minus progress) should match the minutes left, within
        // two.
        assertTrue(bar.max > 0 && Math.abs(bar.max - bar.progress - left / 60_000) <= 2)
        val u = UmmalquraCalendar()
        // The hijri date from UmmalquraCalendar for now; the month name is taken from the array by
        // the calendar's 0-based MONTH.
        val hijri = "${u.get(Calendar.DAY_OF_MONTH)} ${ctx.resources.getStringArray(R.array.islamic_months)[u.get(Calendar.MONTH)]} ${u.get(Calendar.YEAR)}"
        assertTrue(v.text(R.id.w_date), v.text(R.id.w_date).endsWith(hijri))
        // The current prayer's row is marked (none between sunrise and dhuhr).
        val current = mapOf("fajr" to R.id.w_ishaP, "sunrise" to R.id.w_fajrP, "asr" to R.id.w_dhuhrP,
            "maghrib" to R.id.w_asrP, "isha" to R.id.w_maghribP, "midnight" to R.id.w_ishaP)[next]
        val primary = ctx.getColor(R.color.colorPrimary)
        val marked = listOf(R.id.w_fajrP, R.id.w_dhuhrP, R.id.w_asrP, R.id.w_maghribP, R.id.w_ishaP)
            .filter { (v.findViewById<View>(it).background as ColorDrawable).color == primary }
        // A row counts as marked when its background is a ColorDrawable in the primary color;
        // listOfNotNull turns the dhuhr case into an empty list.
        assertEquals(listOfNotNull(current), marked)
        // The widget refresh is armed a minute ahead, and the azan alarms are set.
        assertEquals(1, widgetAlarms().size)
        // Exactly one refresh alarm, due 55 to 60 seconds ahead.
        assertTrue(widgetAlarms()[0].triggerAtTime - System.currentTimeMillis() in 55_000..60_000)
        assertTrue(shadowOf(am).scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == AzanAlarm::class.java.name })

        // Arabic: the right-to-left half, Arabic names and digits.
        SettingsStore.setLanguage(ctx, Constants.ar)
        // A new widget is needed to pick up the Arabic setting; the place name keeps its stored
        // spelling.
        val r = widget()
        assertEquals(View.GONE, r.findViewById<View>(R.id.leftLayout).visibility)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.rightLayout).visibility)
        assertEquals("Makkah", r.text(R.id.w_location1))
        assertEquals("الفجر", r.text(R.id.w_fajr1))
        assertEquals(arabic(t["fajr"]!!.substringBefore(" ")), r.text(R.id.w_fajrTime1))
        assertEquals(arabic(t["isha"]!!.substringBefore(" ")), r.text(R.id.w_ishaTime1))
        // The hour is shown only in Arabic-Indic digits.
        assertTrue(r.text(R.id.w_hour1).all { it in '٠'..'٩' })
        assertTrue(r.text(R.id.w_date1), r.text(R.id.w_date1).endsWith(arabic("${u.get(Calendar.YEAR)}")))
    }

    @Test
    fun widgetWithoutAPlaceSaysSearching() {
        // An empty stored place makes the widget show the searching string.
        SettingsStore.setCurrentLocation(ctx, "")
        assertEquals(ctx.getString(R.string.searching), widget().text(R.id.w_location))
    }

    @Test
    fun receiverRefreshesEveryMinute() {
        // Creating the widget arms the first refresh alarm.
        widget()
        val first = widgetAlarms().single()
        // Clears every alarm, so the single alarm found afterwards was armed by the receiver
        // alone.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }
        // The alarm fires a minute later: the receiver arms the next one and sets the azan alarms.
        MyWidgetReceiver().onReceive(ctx, shadowOf(first.operation).savedIntent)
        val again = widgetAlarms().single()
        assertTrue(again.triggerAtTime - System.currentTimeMillis() in 55_000..60_000)
        // The re-armed alarm uses widgetCode again as its request code.
        assertEquals(Constants.widgetCode, shadowOf(again.operation).requestCode)
        assertTrue(shadowOf(am).scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == AzanAlarm::class.java.name })
    }
}
