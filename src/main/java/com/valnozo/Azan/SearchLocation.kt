/*
 * Lets the user search for a place, mark it on the map, and save it as the current location along
 * with its time zone and country-based calculation settings. Picking a place stores its
 * coordinates and name in fields and clears countryCode. It then sends a time zone lookup whose
 * response fills countryCode, zoneHours and zoneId. Done reads all these fields and does nothing
 * until that response has filled countryCode. It then writes them to SettingsStore, broadcasts
 * "LocationSelected" and closes.
 */
package com.valnozo.Azan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Request
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import com.valnozo.volley.CustomRequest
import com.valnozo.volley.VolleyLibrary
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class SearchLocation : BaseActivity() {
    var googleMap: GoogleMap? = null
    /**
     * saveLocationData reads latitude and longitude both being 0.0 as meaning no place has been
     * picked yet.
     */
    var latitude = 0.0
    var longitude = 0.0
    /**
     * Holds only the part of the place name before the first comma.
     */
    var address = ""
    var countryCode = ""
    // The zone of the picked place, stored only when Done saves the place
    var zoneHours = ""
    var zoneId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_search_location)
        themeSettings()

    findViewById<ImageView>(R.id.back).setOnClickListener { view: View? -> finish() }

        findViewById<TextView>(R.id.done).setOnClickListener { view: View? -> saveLocationData() }

        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously, so googleMap stays null until this callback runs, and
        // loadLocation skips the marker and camera move for any place picked before then.
        supportMapFragment.getMapAsync(OnMapReadyCallback { map: GoogleMap? ->
            if (map == null) return@OnMapReadyCallback
            googleMap = map
            googleMap!!.mapType = 1
            googleMap!!.uiSettings.isZoomControlsEnabled = true
        })
        // The Places SDK must be initialized before the autocomplete fragment can return results;
        // the check initializes it only once per process.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, Constants.apiKey)
        }

        // Initialize the AutocompleteSupportFragment.
        val autocompleteFragment =
            supportFragmentManager.findFragmentById(R.id.autocomplete_fragment) as AutocompleteSupportFragment

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(
            listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )
        )

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            // A place with no coordinates or no name is ignored, and the earlier selection and its
            // fields stay as they were.
            override fun onPlaceSelected(place: Place) {
                if (place.latLng == null) return
                if (place.name == null) return
                // These fields must be set before getTimeZone is called, because its response
                // compares its own coordinates against them.
                latitude = place.latLng!!.latitude
                longitude = place.latLng!!.longitude
                // Done waits for this place's own lookup
                countryCode = ""
                loadLocation(LatLng(latitude, longitude))
                address = getCityFromAddress(place.name!!)
                getTimeZone(latitude, longitude)
            }

            override fun onError(status: Status) {
                Log.e("tag", "An error occurred: $status")
            }
        })
    }

    private fun themeSettings() {
        val close = findViewById<ImageView>(R.id.back)
        Utils.setTintColor(this, close)
    }

    /**
     * Country, time zone and place must all come from the latest selection. Settings are written
     * before the broadcast so that receivers read the new values.
     */
    private fun saveLocationData() {
        if (address.isEmpty()) return
        if (latitude == 0.0 && longitude == 0.0) return
        if (countryCode.isEmpty()) return
        // Coordinates are saved as one string, for example "48.85,2.35,0".
        val latLong = "$latitude,$longitude,0"
        SettingsStore.setCurrentLocationCoordinates(this, latLong)
        SettingsStore.setCurrentLocation(this, address)
        SettingsStore.setTimeZone(this, zoneHours)
        SettingsStore.setTimeZoneId(this, zoneId)
        Utils.setCountryAsrCalculation(this, countryCode)
        Utils.setCountryCalcMethod(this, countryCode)
        // A hand-picked place turns off automatic location.
        SettingsStore.setAutoLocation(this, false)
        val intent = Intent("LocationSelected")
        this@SearchLocation.sendBroadcast(intent)
        finish()
    }

    /**
     * Each call adds another marker and zooms the camera to level 12 on the given point.
     */
    fun loadLocation(latLng: LatLng) {
        if (googleMap == null) {
            return
        }
        googleMap?.addMarker(
            MarkerOptions()
                .position(latLng)
                .title(resources.getString(R.string.my_location))
        )

        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                latLng, 12f
            )
        )
    }

    /**
     * For example, "Paris, France" gives "Paris". A name with no comma is returned whole.
     */
    private fun getCityFromAddress(address: String): String {
        val splitAddress = address.split(",").toTypedArray()
        return splitAddress[0]
    }

    /**
     * The request has no body parameters; lat and lng are captured by the response lambda so that
     * late answers can be recognised.
     */
    fun getTimeZone(lat: Double, lng: Double) {
        val params: MutableMap<String, String> = HashMap()
        val requestURL =
            Constants.timeZone + "lat=" + lat + "&lng=" + lng + "&username=YOUR_USERNAME"
        Log.e("url", "url: $requestURL")
        val jsonObjectRequest = CustomRequest(
            Request.Method.GET,
            requestURL,
            params,
            { response: JSONObject ->
                Log.e("success", response.toString())
                // The answer for a place picked before the current one is dropped
                if (lat != latitude || lng != longitude) return@CustomRequest
                var timeZoneId = ""
                var timeZone = 0.0
                try {
                    timeZoneId = response.getString("timezoneId")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return@CustomRequest
                }
                // The offset is worked out on the device from the returned zone ID, not taken from
                // the response.
                val tz = TimeZone.getTimeZone(timeZoneId)
                // The offset that holds right now is used. For example, with a rawOffset of
                // 3600000 ms and dstSavings of 3600000 ms during summer time, the result is
                // 7200000 ms.
                timeZone =
                    if (tz.inDaylightTime(Date())) {
                        (tz.rawOffset + tz.dstSavings).toDouble()
                    } else {
                        tz.rawOffset.toDouble()
                    }
                // Offset in hours
                timeZone /= (60 * 60 * 1000).toDouble()

                try {
                    // countryCode is set only after the time zone is computed, so Done stays
                    // blocked until this response arrives. If countryCode is missing, the time
                    // zone below is not kept either.
                    countryCode = response.getString("countryCode")
                    // For example, Asia/Kolkata gives 19800000 ms / 3600000, so the value stored
                    // is "5.5".
                    zoneHours = "" + timeZone
                    zoneId = "" + timeZoneId
                    Log.e("zone", "zone1:$timeZone")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        ) { error -> Log.e("error", error.toString()) }
        // The request runs only once it is added to the shared VolleyLibrary queue; until its
        // response arrives, Done stays inactive.
        VolleyLibrary.getInstance(this).addToRequestQueue(jsonObjectRequest, "", false)
    }
}
