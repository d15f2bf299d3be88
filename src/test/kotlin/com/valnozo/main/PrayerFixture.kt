package com.valnozo.main

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.library.TimePrayer
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Shared set-up of the home-screen, alarm and widget tests: a stored place (Makkah, UTC+3, Umm
 * al-Qura, standard Asr) on a device whose zone is the same (Asia/Riyadh, no DST), and the times
 * the app should show.
 */
object PrayerFixture {
    const val LAT = 21.4225
    const val LNG = 39.8262
    val zone: TimeZone = TimeZone.getTimeZone("Asia/Riyadh")
    private var saved: TimeZone? = null

    fun storeMakkah(ctx: Context) {
        if (saved == null) saved = TimeZone.getDefault()
        TimeZone.setDefault(zone)
        SettingsStore.setFirstLaunch(ctx, false)
        SettingsStore.setAutoLocation(ctx, false)
        SettingsStore.setCurrentLocationCoordinates(ctx, "$LAT,$LNG,0")
        SettingsStore.setCurrentLocation(ctx, "Makkah")
        SettingsStore.setTimeZone(ctx, "3")
        SettingsStore.setCalculationMethod(ctx, "Makkah")
        SettingsStore.setJuristicMethod(ctx, Constants.standard)
        // AzanUtils keeps shared formatters that take the device zone on this call; an earlier
        // test in the same JVM may have left another zone there.
        AzanUtils.getUpcomingAzan(ctx, "Makkah", LAT, LNG, Constants.standard, Constants.none, 2024, 1, 1, "12h")
    }

    fun restoreZone() {
        saved?.let { TimeZone.setDefault(it) }
        saved = null
    }

    /** The times TimePrayer gives for the stored place on the day [dayOffset] from today. */
    fun expectedTimes(dayOffset: Int = 0, method: String = "Makkah"): Map<String, String> {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, dayOffset)
        val p = TimePrayer(method)
        p.setJuristic(Constants.standard)
        return p.getTimes(c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], listOf(LAT, LNG), 3.0, false, "12h")
    }

    /** Epoch millis of a "h:mm am" time today (device zone). */
    fun todayAt(time: String): Long {
        val day = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis())
        return SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).parse("$day $time")!!.time
    }

    /** Today's events in order, as the home screen counts down to them: key and epoch millis. */
    fun events(times: Map<String, String>): List<Pair<String, Long>> =
        listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha").map { it to todayAt(times[it]!!) } +
            ("midnight" to todayAt("11:59 pm"))

    /** The next event after now, and the millis left to it (tomorrow's fajr after 11:59 pm). */
    fun next(times: Map<String, String>): Pair<String, Long> {
        val now = System.currentTimeMillis()
        val e = events(times).firstOrNull { it.second > now }
            ?: ("fajr" to todayAt(times["fajr"]!!) + 86400000L)
        return e.first to e.second - now
    }

    /** "HH:MM:SS" to millis. */
    fun timerMillis(text: String): Long {
        val p = text.split(":").map { it.trim().toLong() }
        return ((p[0] * 60 + p[1]) * 60 + p[2]) * 1000
    }
}
