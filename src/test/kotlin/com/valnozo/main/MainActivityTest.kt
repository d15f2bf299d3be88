package com.valnozo.main

import android.widget.TextView
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private fun minutes(text: CharSequence) =
        SimpleDateFormat("h:mm a", Locale.US).parse(text.toString())!!.time / 60000

    @Test
    fun homeShowsTodaysTimesForTheStoredLocation() {
        val ctx = RuntimeEnvironment.getApplication()
        SettingsStore.setCurrentLocationCoordinates(ctx, "21.4225,39.8262,0")
        SettingsStore.setCurrentLocation(ctx, "Makkah")
        SettingsStore.setAutoLocation(ctx, false)
        SettingsStore.setTimeZone(ctx, "3")
        SettingsStore.setCalculationMethod(ctx, "Makkah")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        // Umm al-Qura: isha 90 minutes after maghrib.
        assertEquals(90, minutes(text(R.id.home_ishaTime)) - minutes(text(R.id.home_magribTime)))
        val fajr = minutes(text(R.id.home_fajrTime))
        assert(fajr in 4 * 60..6 * 60) { "fajr ${text(R.id.home_fajrTime)}" }
        assertEquals("Makkah", activity.findViewById<TextView>(R.id.home_location).text.toString())
    }
}
