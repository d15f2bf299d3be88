/*
 * Tests that MosquesHome points its WebView at a map search for mosques or halal restaurants
 * around a location. The location comes from stored coordinates when a place name is stored, and
 * from a simulated device fix when it is not. The URL helper reads the last URL the shadow WebView
 * loaded. The second test also covers the location permission request and what happens when it is
 * denied and then granted.
 */
package com.valnozo.Mosques

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MosquesHomeTest {

    /**
     * lastLoadedUrl stays null until loadUrl is called.
     */
    private fun url(activity: MosquesHome) = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun storedLocationSearchesMosquesAndHalalFood() {
        val app = RuntimeEnvironment.getApplication()
        // Coordinates are stored as latitude, longitude and a third value, and only the first two
        // appear in the URL.
        SettingsStore.setCurrentLocationCoordinates(app, "21.4225,39.8262,0")
        SettingsStore.setCurrentLocation(app, "Makkah")
        val controller = Robolectric.buildActivity(MosquesHome::class.java).setup()
        val activity = controller.get()
        // The URL puts the search term before "@lat,lng", followed by a zoom of 10.66z.
        assertEquals("https://www.google.com/maps/search/mosque/@21.4225,39.8262,10.66z", url(activity))
        activity.findViewById<Button>(R.id.food).performClick()
        assertEquals("https://www.google.com/maps/search/halal+restaurant/@21.4225,39.8262,10.66z", url(activity))
        // Coming back to the screen keeps the chosen tab's page.
        controller.pause().resume()
        assertEquals("https://www.google.com/maps/search/halal+restaurant/@21.4225,39.8262,10.66z", url(activity))
        activity.findViewById<Button>(R.id.mosques).performClick()
        assertEquals("https://www.google.com/maps/search/mosque/@21.4225,39.8262,10.66z", url(activity))
    }

    @Test
    fun withoutAStoredPlaceTheDeviceFixIsUsedForBothTabs() {
        val app = RuntimeEnvironment.getApplication()
        SettingsStore.setCurrentLocation(app, "")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is reported as enabled, so only the missing permission holds up the location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // No permission yet: it is asked for, nothing is loaded.
        val controller = Robolectric.buildActivity(MosquesHome::class.java).setup()
        val activity = controller.get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Nothing is loaded while the permission is missing.
        assertEquals(null, url(activity))

        // Denied: not asked again, neither by the result nor by the return to the screen.
        val asked = shadowOf(activity).lastRequestedPermission
        // Request code 100, and a result of -1, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        controller.pause().resume()
        // assertSame holds only if no newer request object was recorded.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        // The shadow is granted the permission before the result of 0 (PERMISSION_GRANTED) is
        // delivered, so a check of the permission made then passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        // Each fix is stamped with the current time, and the main looper is idled so location
        // callbacks run before the URL is read.
        fun fix(lat: Double, lng: Double) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(24.8607, 67.0011)
        assertEquals("https://www.google.com/maps/search/mosque/@24.8607,67.0011,10.66z", url(activity))

        // The halal tab with a device fix searches for halal restaurants.
        activity.findViewById<Button>(R.id.food).performClick()
        fix(24.87, 67.01)
        assertEquals("https://www.google.com/maps/search/halal+restaurant/@24.87,67.01,10.66z", url(activity))
    }
}
