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
    fun withNoStoredZoneTheDeviceZoneKeepsItsHalfHour() {
        val ctx = RuntimeEnvironment.getApplication()
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val times = { AzanUtils.getAzanTimes(ctx, "Karachi", 28.61, 77.21, "Standard", "None", 2024, 6, 15,
                SettingsStore.getFormat(ctx)) }
            SettingsStore.setTimeZone(ctx, "")
            val device = times()
            SettingsStore.setTimeZone(ctx, "5.5")
            assertEquals(times(), device)
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }
}
