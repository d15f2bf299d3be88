/*
 * Checks two helpers of AzanUtils and Utils. With an empty stored zone, getAzanTimes gives the
 * same times as the device zone's offset on the requested date, stored as a number, including
 * half-hour offsets and daylight saving. With xhdpi resources, convertPixelToDp divides by the
 * screen density.
 */
package com.valnozo.util

import com.valnozo.AppTestRunner
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class AzanUtilsTest {
    @Test
    fun withNoStoredZoneTheDeviceZoneKeepsItsHalfHourAndTheDaysDaylightSaving() {
        val ctx = RuntimeEnvironment.getApplication()
        val deviceZone = TimeZone.getDefault()
        // On the 15th of [month] the device zone gives the times that its offset then, stored, gives.
        fun sameAsStored(zone: String, lat: Double, lng: Double, month: Int, offset: String) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            val times = { AzanUtils.getAzanTimes(ctx, "Karachi", lat, lng, "Standard", "None", 2026, month, 15,
                SettingsStore.getFormat(ctx)) }
            // An empty string stands for no stored zone, so the times follow the device zone.
            SettingsStore.setTimeZone(ctx, "")
            val device = times()
            SettingsStore.setTimeZone(ctx, offset)
            assertEquals(zone, times(), device)
        }
        // The finally block puts back the device zone, so later tests are not affected by the
        // zones set here.
        try {
            sameAsStored("Asia/Kolkata", 28.61, 77.21, 6, "5.5")
            sameAsStored("Australia/Sydney", -33.87, 151.21, 12, "11.0")
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun pixelsToDpDivideByTheDensity() {
        // xhdpi has a density of 2.0, so 20 px becomes 10 dp.
        assertEquals(10, Utils.convertPixelToDp(20, RuntimeEnvironment.getApplication()))
    }
}
