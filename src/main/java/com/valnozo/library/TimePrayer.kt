package com.valnozo.library

import com.valnozo.constants.Constants
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer times from the sun's position (the classic PrayTimes calculation): declination and the
 * equation of time by Julian date, Fajr/Isha by a depression angle or by minutes, Asr by shadow
 * length, sunrise and sunset at 0.833 degrees, adjustments for high latitudes and per-time offsets.
 *
 * Method keys are the entries of Constants.calcMethods; Asr keys Constants.standard/hanafi; high
 * latitude keys Constants.none/nightMiddle/oneSeventh/angleBased.
 */
class TimePrayer(method: String) {

    /**
     * A method's parameters. [isha] and [maghrib] are angles below the horizon, or minutes after
     * maghrib/sunset when the matching *Minutes flag is set.
     */
    private class Method(
        val fajr: Double,
        val isha: Double,
        val ishaMinutes: Boolean = false,
        val maghrib: Double = 0.0,
        val maghribMinutes: Boolean = true,
        val jafariMidnight: Boolean = false
    )

    private val methods: Map<String, Method> = mapOf(
        Constants.MWL to Method(18.0, 17.0),
        "ISNA" to Method(15.0, 15.0),
        "Egypt" to Method(19.5, 17.5),
        "Makkah" to Method(18.5, 90.0, ishaMinutes = true),
        "Karachi" to Method(18.0, 18.0),
        "Tehran" to Method(17.7, 14.0, maghrib = 4.5, maghribMinutes = false, jafariMidnight = true),
        "Jafari" to Method(16.0, 14.0, maghrib = 4.0, maghribMinutes = false, jafariMidnight = true),
        "Gulf" to Method(19.5, 90.0, ishaMinutes = true),
        "Kuwait" to Method(18.0, 17.5),
        "Qatar" to Method(18.0, 90.0, ishaMinutes = true),
        "Singapore" to Method(20.0, 18.0),
        "France" to Method(12.0, 12.0),
        "Turkey" to Method(18.0, 17.0),
        "Russia" to Method(16.0, 15.0)
    )

    /** The Asr rule used when none is chosen: one shadow length. */
    val asrJuristicStandard: String = Constants.standard

    private var params: Method = methods[Constants.MWL]!!
    private var asrFactor = 1.0
    private var highLats = Constants.none
    private val offsets = HashMap<String, Double>()

    /** Minutes before Fajr for imsak. */
    private val imsakMinutes = 10.0

    // Set by getTimes for the current calculation.
    private var lat = 0.0
    private var lng = 0.0
    private var timeZone = 0.0
    private var jDate = 0.0

    init {
        setMethod(method)
    }

    /** Selects a calculation method by key; an unknown key leaves the current one. */
    fun setMethod(method: String) {
        methods[method]?.let { params = it }
    }

    /** Constants.standard: shadow factor 1; Constants.hanafi: shadow factor 2. */
    fun setJuristic(juristic: String) {
        if (juristic == Constants.hanafi) asrFactor = 2.0
        else if (juristic == Constants.standard) asrFactor = 1.0
    }

    fun setHighLats(method: String) {
        highLats = method
    }

    /** Minute offsets keyed by time name ("fajr", "dhuhr", ...), added to the computed times. */
    fun tune(timeOffsets: HashMap<String, Double>) {
        offsets.putAll(timeOffsets)
    }

    /**
     * Times for the date ([month] 1-12) at coords (latitude, longitude). [timezone] is in hours,
     * [dst] adds one hour. With format "12h" each time looks like "5:20 pm", "24h" gives "05:20";
     * a time that does not occur is "-----".
     */
    fun getTimes(
        year: Int, month: Int, day: Int, coords: List<Double>, timezone: Double, dst: Boolean,
        format: String
    ): HashMap<String, String> {
        lat = coords[0]
        lng = coords[1]
        timeZone = timezone + (if (dst) 1.0 else 0.0)
        jDate = julian(year, month, day) - lng / (15.0 * 24.0)
        val times = computeTimes()
        val result = HashMap<String, String>()
        for ((name, time) in times) {
            result[name] = formatTime(time, format)
        }
        return result
    }

    // ---- Calculation ----------------------------------------------------------------------------

    private fun computeTimes(): LinkedHashMap<String, Double> {
        // First guesses in hours, refined by one pass of the calculation.
        val t = linkedMapOf(
            "imsak" to 5.0, "fajr" to 5.0, "sunrise" to 6.0, "dhuhr" to 12.0, "asr" to 13.0,
            "sunset" to 18.0, "maghrib" to 18.0, "isha" to 18.0
        )
        for (k in t.keys) t[k] = t[k]!! / 24.0

        val times = linkedMapOf<String, Double>()
        times["imsak"] = sunAngleTime(params.fajr, t["imsak"]!!, true)
        times["fajr"] = sunAngleTime(params.fajr, t["fajr"]!!, true)
        times["sunrise"] = sunAngleTime(RISE_SET_ANGLE, t["sunrise"]!!, true)
        times["dhuhr"] = midDay(t["dhuhr"]!!)
        times["asr"] = asrTime(asrFactor, t["asr"]!!)
        times["sunset"] = sunAngleTime(RISE_SET_ANGLE, t["sunset"]!!, false)
        times["maghrib"] = if (params.maghribMinutes) times["sunset"]!!
        else sunAngleTime(params.maghrib, t["maghrib"]!!, false)
        times["isha"] = if (params.ishaMinutes) times["maghrib"]!!
        else sunAngleTime(params.isha, t["isha"]!!, false)

        adjustTimes(times)

        // Midnight: half the night from sunset to sunrise (to fajr for the Jafari rule).
        val sunset = times["sunset"]!!
        times["midnight"] = if (params.jafariMidnight) sunset + timeDiff(sunset, times["fajr"]!!) / 2
        else sunset + timeDiff(sunset, times["sunrise"]!!) / 2

        for ((name, value) in times) {
            times[name] = value + (offsets[name] ?: 0.0) / 60.0
        }
        return times
    }

    private fun adjustTimes(times: LinkedHashMap<String, Double>) {
        for (k in times.keys) times[k] = times[k]!! + timeZone - lng / 15.0
        if (highLats != Constants.none) adjustHighLats(times)
        times["imsak"] = times["fajr"]!! - imsakMinutes / 60.0
        if (params.maghribMinutes) times["maghrib"] = times["sunset"]!! + params.maghrib / 60.0
        if (params.ishaMinutes) times["isha"] = times["maghrib"]!! + params.isha / 60.0
    }

    /** Keeps Fajr, Isha and an angle-based Maghrib within a portion of the night. */
    private fun adjustHighLats(times: LinkedHashMap<String, Double>) {
        val night = timeDiff(times["sunset"]!!, times["sunrise"]!!)
        times["fajr"] = adjustHLTime(times["fajr"]!!, times["sunrise"]!!, params.fajr, night, true)
        if (!params.ishaMinutes) {
            times["isha"] = adjustHLTime(times["isha"]!!, times["sunset"]!!, params.isha, night, false)
        }
        if (!params.maghribMinutes) {
            times["maghrib"] = adjustHLTime(times["maghrib"]!!, times["sunset"]!!, params.maghrib, night, false)
        }
    }

    private fun adjustHLTime(time: Double, base: Double, angle: Double, night: Double, ccw: Boolean): Double {
        val portion = nightPortion(angle, night)
        val diff = if (ccw) timeDiff(time, base) else timeDiff(base, time)
        return if (time.isNaN() || diff > portion) base + (if (ccw) -portion else portion) else time
    }

    private fun nightPortion(angle: Double, night: Double): Double {
        val portion = when (highLats) {
            Constants.angleBased -> angle / 60.0
            Constants.oneSeventh -> 1.0 / 7.0
            else -> 0.5 // nightMiddle
        }
        return portion * night
    }

    /** Time (hours) when the sun is [angle] degrees below the horizon, before noon if [ccw]. */
    private fun sunAngleTime(angle: Double, time: Double, ccw: Boolean): Double {
        val decl = sunPosition(jDate + time).first
        val noon = midDay(time)
        val t = darccos((-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat))) / 15.0
        return noon + if (ccw) -t else t
    }

    /** Asr: the shadow of an object is [factor] times its length plus its noon shadow. */
    private fun asrTime(factor: Double, time: Double): Double {
        val decl = sunPosition(jDate + time).first
        val angle = -darccot(factor + dtan(abs(lat - decl)))
        return sunAngleTime(angle, time, false)
    }

    private fun midDay(time: Double): Double {
        val eqt = sunPosition(jDate + time).second
        return fixHour(12.0 - eqt)
    }

    /** Declination (degrees) and equation of time (hours) for Julian date [jd]. */
    private fun sunPosition(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        val l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g))
        val e = 23.439 - 0.00000036 * d
        val ra = darctan2(dcos(e) * dsin(l), dcos(l)) / 15.0
        val eqt = q / 15.0 - fixHour(ra)
        val decl = darcsin(dsin(e) * dsin(l))
        return Pair(decl, eqt)
    }

    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    // ---- Formatting -----------------------------------------------------------------------------

    private fun formatTime(time: Double, format: String): String {
        if (time.isNaN()) return INVALID_TIME
        val t = fixHour(time + 0.5 / 60.0) // round to the minute
        val hours = floor(t).toInt()
        val minutes = floor((t - hours) * 60.0).toInt()
        val mm = if (minutes < 10) "0$minutes" else "$minutes"
        return if (format == "24h") {
            (if (hours < 10) "0$hours" else "$hours") + ":" + mm
        } else {
            val suffix = if (hours < 12) "am" else "pm"
            val h = (hours + 12 - 1) % 12 + 1
            "$h:$mm $suffix"
        }
    }

    // ---- Degree maths ---------------------------------------------------------------------------

    private fun timeDiff(t1: Double, t2: Double): Double = fixHour(t2 - t1)

    private fun dsin(d: Double) = sin(Math.toRadians(d))
    private fun dcos(d: Double) = cos(Math.toRadians(d))
    private fun dtan(d: Double) = tan(Math.toRadians(d))
    private fun darcsin(x: Double) = Math.toDegrees(asin(x))
    private fun darccos(x: Double) = Math.toDegrees(acos(x))
    private fun darctan2(y: Double, x: Double) = Math.toDegrees(atan2(y, x))
    private fun darccot(x: Double) = Math.toDegrees(atan(1.0 / x))

    private fun fixAngle(a: Double) = fix(a, 360.0)
    private fun fixHour(a: Double) = fix(a, 24.0)

    private fun fix(a: Double, b: Double): Double {
        val r = a - b * floor(a / b)
        return if (r < 0) r + b else r
    }

    companion object {
        private const val RISE_SET_ANGLE = 0.833
        private const val INVALID_TIME = "-----"
    }
}
