/*
 * Robolectric tests drive SearchLocation, with the PlaceLookup shadow supplying the addresses a
 * typed search returns. Text goes into the autocomplete fragment's EditText and is submitted with
 * the search IME action. Each lookup adds a map marker and sets the country code. Done finishes
 * the screen only after a place with a country code is found. Only then are the location, the
 * zone, the methods and the LocationSelected broadcast stored or sent. setUp stores Cairo with
 * auto location on, so the tests can see whether Done changed them.
 */
package com.valnozo.Azan

import android.app.Application
import android.location.Address
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.valnozo.AppTestRunner
import com.valnozo.PlaceLookup
import com.valnozo.R
import com.valnozo.TestServer
import com.valnozo.settings.SettingsStore
import com.valnozo.storeCairo
import com.valnozo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Locale

@RunWith(AppTestRunner::class)
@Config(shadows = [PlaceLookup::class])
class SearchLocationTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Cairo is stored so the no-result test can confirm it is kept; auto location starts on so
        // turning it off at Done is visible.
        storeCairo(app)
        SettingsStore.setAutoLocation(app, true)
    }

    /**
     * Three 50 ms steps of the main looper run posted and short delayed work; slower background
     * results are awaited with waitFor instead.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * A depth-first search returns the first EditText inside the view.
     */
    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }

    private fun type(activity: SearchLocation, place: String) {
        val box = editText(activity.supportFragmentManager.findFragmentById(R.id.autocomplete_fragment)!!.requireView())!!
        box.setText(place)
        // The search action submits the text as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun typedPlaceIsMarkedAndDoneStoresItWithItsZone() {
        TestServer.ensureStarted()
        val place = Address(Locale.US).apply {
            setAddressLine(0, "Karachi, Sindh, Pakistan"); latitude = 24.8607; longitude = 67.0011; countryCode = "PK"
        }
        // PlaceLookup.addresses is what the shadowed lookup returns for the next search.
        PlaceLookup.addresses = listOf(place)
        // Counts LocationSelected broadcasts; the final count of exactly 1 shows that refused Done
        // taps send nothing.
        var received = 0
        app.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: android.content.Intent) { received++ }
        }, android.content.IntentFilter("LocationSelected"))
        val controller = Robolectric.buildActivity(SearchLocation::class.java).setup()
        val activity = controller.get()
        settle()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        settle()

        // Done before any place is chosen does nothing.
        activity.findViewById<TextView>(R.id.done).performClick()
        assertFalse(activity.isFinishing)

        type(activity, "Karachi")
        waitFor("marker") { map!!.markers.isNotEmpty() }
        // The marker sits at the address latitude within 1e-6, and the camera zoom is 12.
        assertEquals(24.8607, map!!.markers[0].position!!.latitude, 1e-6)
        assertEquals(12f, map!!.cameraZoom)
        // The country code is set once the zone lookup returns.
        waitFor("time zone") { activity.countryCode == "PK" }
        // The zone is stored with the place, at Done, not before.
        assertEquals("", SettingsStore.getTimeZone(app))

        // Then a point at sea, of no country: Done waits for its own lookup and stores nothing.
        PlaceLookup.addresses = listOf(Address(Locale.US).apply { setAddressLine(0, "Atlantic"); latitude = 0.5; longitude = -25.0 })
        type(activity, "Atlantic")
        // Markers accumulate, so the sea point adds a second one.
        waitFor("second marker") { map!!.markers.size == 2 }
        activity.findViewById<TextView>(R.id.done).performClick()
        // The sea point has no country code, so Done is refused.
        assertFalse(activity.isFinishing)
        PlaceLookup.addresses = listOf(place)
        type(activity, "Karachi")
        // Typing Karachi again runs a fresh lookup, which gives Done a country again.
        waitFor("time zone again") { activity.countryCode == "PK" }

        activity.findViewById<TextView>(R.id.done).performClick()
        settle()
        assertTrue(activity.isFinishing)
        // Coordinates are stored as "lat,lng,0" and the name as the typed text, with the zone
        // offset as "5.0". PK gives the Karachi method and Hanafi.
        assertEquals("Asia/Karachi", SettingsStore.getTimeZoneId(app))
        assertEquals("5.0", SettingsStore.getTimeZone(app))
        assertEquals("Karachi", SettingsStore.getCurrentLocation(app))
        assertEquals("24.8607,67.0011,0", SettingsStore.getCurrentLocationCoordinates(app))
        assertFalse(SettingsStore.isAutoLocation(app))
        assertEquals("Karachi", SettingsStore.getCalculationMethod(app))
        assertEquals(com.valnozo.constants.Constants.hanafi, SettingsStore.getJuristicMethod(app))
        assertEquals(1, received)
    }

    @Test
    fun placeNotFoundKeepsTheStoredLocation() {
        PlaceLookup.addresses = emptyList()
        val activity = Robolectric.buildActivity(SearchLocation::class.java).setup().get()
        settle()
        type(activity, "Nowhere at all")
        // A real sleep lets the background lookup finish; settle then runs whatever it posted.
        Thread.sleep(300); settle()
        activity.findViewById<TextView>(R.id.done).performClick()
        assertFalse(activity.isFinishing)
        assertEquals("Cairo", SettingsStore.getCurrentLocation(app))
        // With nothing found, the stored Cairo and auto location are left untouched.
        assertTrue(SettingsStore.isAutoLocation(app))
    }
}
