package com.valnozo.library

import com.valnozo.AppTestRunner
import com.valnozo.constants.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Expected times were worked out apart from the app: the NOAA/Meeus solar position (apparent
 * declination, equation of time), each event iterated to convergence at its own instant; sunrise
 * and sunset at 0.833 degrees. They agree with the published Cairo (Egyptian authority) and
 * London timetables for these dates. Tolerance one minute.
 */
@RunWith(AppTestRunner::class)
class TimePrayerTest {
    private val cairo = listOf(30.0444, 31.2357)
    private val london = listOf(51.5074, -0.1278)

    private fun times(
        method: String, coords: List<Double> = cairo, tz: Double = 2.0, day: Int = 15, month: Int = 6,
        asr: String = Constants.standard, highLats: String = Constants.none, dst: Boolean = false,
        format: String = "24h", tune: HashMap<String, Double>? = null
    ): HashMap<String, String> {
        val p = TimePrayer(method)
        p.setJuristic(asr)
        p.setHighLats(highLats)
        if (tune != null) p.tune(tune)
        return p.getTimes(2024, month, day, coords, tz, dst, format)
    }

    private fun minutes(text: String): Int {
        val m = Regex("(\\d+):(\\d\\d)(?: (am|pm))?").matchEntire(text) ?: error("not a time: $text")
        var h = m.groupValues[1].toInt()
        when (m.groupValues[3]) {
            "am" -> if (h == 12) h = 0
            "pm" -> if (h != 12) h += 12
        }
        return h * 60 + m.groupValues[2].toInt()
    }

    private fun assertNear(expected: String, actual: String?, what: String) {
        val diff = Math.floorMod(minutes(actual!!) - minutes(expected), 1440).let { if (it > 720) it - 1440 else it }
        assertTrue("$what: expected $expected, got $actual", Math.abs(diff) <= 1)
    }

    private fun check(expected: Map<String, String>, actual: Map<String, String>, label: String) {
        for ((name, time) in expected) assertNear(time, actual[name], "$label $name")
    }

    @Test
    fun fajrAndIshaByAngleForEachMethodFamily() {
        // Cairo, 15 June 2024, UTC+2. Sunrise, dhuhr, sunset are the same for all.
        val common = mapOf("sunrise" to "04:53", "dhuhr" to "11:56", "sunset" to "18:58", "maghrib" to "18:58")
        check(common + mapOf("fajr" to "03:17", "isha" to "20:28"), times(Constants.MWL), "MWL")
        check(common + mapOf("fajr" to "03:08", "isha" to "20:31"), times("Egypt"), "Egypt")
        check(common + mapOf("fajr" to "03:35", "isha" to "20:16"), times("ISNA"), "ISNA")
        check(common + mapOf("fajr" to "03:17", "isha" to "20:34"), times("Karachi"), "Karachi")
        // Tehran: maghrib by an angle (4.5 degrees) as well.
        check(mapOf("fajr" to "03:19", "sunset" to "18:58", "maghrib" to "19:17", "isha" to "20:10"), times("Tehran"), "Tehran")
    }

    @Test
    fun ishaByMinutesAfterMaghrib() {
        // Umm al-Qura: fajr at 18.5 degrees, isha 90 minutes after maghrib.
        val t = times("Makkah")
        check(mapOf("fajr" to "03:14", "maghrib" to "18:58", "isha" to "20:28"), t, "Makkah")
        assertEquals(90, minutes(t["isha"]!!) - minutes(t["maghrib"]!!))
        val q = times("Qatar")
        assertEquals(90, minutes(q["isha"]!!) - minutes(q["maghrib"]!!))
    }

    @Test
    fun asrStandardAndHanafi() {
        assertNear("15:31", times(Constants.MWL, asr = Constants.standard)["asr"], "standard asr")
        assertNear("16:49", times(Constants.MWL, asr = Constants.hanafi)["asr"], "hanafi asr")
        // The rule used when none is chosen is the standard one.
        assertEquals(Constants.standard, TimePrayer(Constants.MWL).asrJuristicStandard)
    }

    @Test
    fun highLatitudeRules() {
        // London, 21 June 2024, UTC: the sun never sinks 18 or 17 degrees below the horizon.
        // Sunrise 03:43, sunset 20:22, night 7 h 21.5 min.
        val none = times(Constants.MWL, london, 0.0, 21, highLats = Constants.none)
        assertEquals("-----", none["fajr"])
        assertEquals("-----", none["isha"])
        check(mapOf("sunrise" to "03:43", "sunset" to "20:22"), none, "London")
        // Middle of the night: both at sunset + night/2.
        check(mapOf("fajr" to "00:02", "isha" to "00:02"),
            times(Constants.MWL, london, 0.0, 21, highLats = Constants.nightMiddle), "nightMiddle")
        // One seventh of the night before sunrise / after sunset.
        check(mapOf("fajr" to "02:40", "isha" to "21:25"),
            times(Constants.MWL, london, 0.0, 21, highLats = Constants.oneSeventh), "oneSeventh")
        // Angle based: 18/60 of the night for fajr, 17/60 for isha.
        check(mapOf("fajr" to "01:31", "isha" to "22:27"),
            times(Constants.MWL, london, 0.0, 21, highLats = Constants.angleBased), "angleBased")
        // Where the angle is reached in time the rule leaves the time alone.
        check(mapOf("fajr" to "03:17", "isha" to "20:28"), times(Constants.MWL, highLats = Constants.angleBased), "Cairo")
    }

    @Test
    fun timeZoneDstOffsetsAndTwelveHourFormat() {
        val dst = times(Constants.MWL, dst = true, tune = hashMapOf("fajr" to 2.0, "isha" to -3.0))
        check(mapOf("fajr" to "04:19", "dhuhr" to "12:56", "maghrib" to "19:58", "isha" to "21:25"), dst, "dst+tune")
        val twelve = times(Constants.MWL, format = "12h")
        assertTrue(twelve["fajr"]!!, twelve["fajr"]!!.matches(Regex("3:1[678] am")))
        assertTrue(twelve["maghrib"]!!, twelve["maghrib"]!!.matches(Regex("6:5[789] pm")))
        // Noon hour: 12:xx pm at UTC+3 for dhuhr.
        assertTrue(times(Constants.MWL, tz = 3.0, format = "12h")["dhuhr"]!!.matches(Regex("12:5[567] pm")))
    }
}
