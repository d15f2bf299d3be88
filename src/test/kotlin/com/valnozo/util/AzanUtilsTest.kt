package com.valnozo.util

import com.valnozo.AppTestRunner
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class AzanUtilsTest {
    @Test
    fun withNoStoredZoneTheDeviceZoneKeepsItsHalfHourAndTheDaysDaylightSaving() {
        val ctx = RuntimeEnvironment.getApplication()
        val deviceZone = TimeZone.getDefault()
        // Device zone, place, day and the offset in force there on that day.
        val cases = listOf(
            listOf("Asia/Kolkata", 28.61, 77.21, 6, "5.5"),
            listOf("Australia/Sydney", -33.87, 151.21, 12, "11.0"),
            listOf("Australia/Sydney", -33.87, 151.21, 6, "10.0"))
        try {
            for ((zone, lat, lng, month, offset) in cases) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone as String))
                val times = { AzanUtils.getAzanTimes(ctx, "Karachi", lat as Double, lng as Double, "Standard", "None",
                    2026, month as Int, 15, SettingsStore.getFormat(ctx)) }
                SettingsStore.setTimeZone(ctx, "")
                val device = times()
                SettingsStore.setTimeZone(ctx, offset as String)
                assertEquals("$zone in month $month", times(), device)
            }
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }
}
