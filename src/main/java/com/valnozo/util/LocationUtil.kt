/*
 * Handles device location work: great-circle distance, provider checks, a guard against stacked
 * GPS-disabled dialogs, one-shot and continuous fused location fixes, and Geocoder lookups in both
 * directions. Continuous tracking keeps its state in the object. startGpsService stores the fused
 * client and callback in fields, and stopGps uses both to unsubscribe, so only one update stream
 * is live at a time. Fixes go back through the MyLocationResult and MyGpsResult callbacks rather
 * than return values. The Geocoder helpers block and return strings, falling back to empty or
 * placeholder values on failure.
 */
package com.valnozo.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.provider.Settings
import android.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.valnozo.R
import com.valnozo.interface_.MyGpsResult
import com.valnozo.interface_.MyLocationResult
import java.io.IOException
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LocationUtil {
    /**
     * Set only while updates are running; stopGps treats a non-null value as a subscription that
     * needs removing.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Requested update interval in ms, read by createLocationRequest.
     */
    private var UPDATE_INTERVAL = 4 * 1000 /* 4 secs */
    private var FASTEST_UPDATE_INTERVAL: Int = 2 * 1000 /* 2 sec */
    /**
     * Kept so that stopGps can pass the same callback instance that was registered.
     */
    private var locationCallback: LocationCallback? = null


    fun deg2rad(deg: Double): Double {
        return deg * (Math.PI / 180)
    }

    /**
     * Computes the haversine distance on a sphere of radius 6371 km, truncated to whole
     * kilometres. For (0,0) to (0,1): dLon = 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453 and d ≈
     * 111.19, which is returned as 111. Points less than 1 km apart give 0.
     */
    fun getDistanceFromLatLonInKm(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Int {
        val R = 6371; // Radius of the earth in km
        val dLat = deg2rad(lat2 - lat1);
        val dLon = deg2rad(lon2 - lon1);
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                    cos(
                        deg2rad(
                            lat1
                        )
                    ) * cos(
                        deg2rad(
                            lat2
                        )
                    ) *
                    sin(dLon / 2) * sin(dLon / 2);
        // c is the central angle in radians; the atan2 form stays numerically stable when a is
        // near 0 or 1.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a));
        val d = R * c; // Distance in km
        return d.toInt()
    }

    /**
     * Checks if the GPS or network location provider is enabled.
     */
    fun isGpsOn(
        context: Context
    ): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        ) || lm.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    /**
     * This flag is process-wide, not per context, so while one GPS dialog is open, calls from any
     * screen are ignored.
     */
    private var dialogOpen = false
    fun showGpsDisabledAlert(
        context: Context,
        title: String,
        msg: String
    ) {
        // Keeps a second dialog from stacking on the first; the flag is cleared when the dialog
        // goes, by the settings button, back or a tap outside.
        if (dialogOpen) return
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.MyPopup
            )
        )
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setPositiveButton(
            context.resources.getString(
                R.string.settings
            )
        ) { di, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // Opens the system location settings from the given context, then dismisses the dialog
            // so the user comes back to the screen without it.
            context.startActivity(intent)
            di.dismiss()
            dialogOpen = false
        }
        builder.setOnDismissListener { dialogOpen = false }
        builder.show()
        dialogOpen = true
    }

    /**
     * Does a one-shot read of the fused provider's last known location and needs
     * ACCESS_FINE_LOCATION. Without that permission the method returns and neither callback runs.
     * The listeners are registered with the Activity, so they are removed if it stops before the
     * task completes.
     */
    fun getCurrentLocation(
        context: Activity,
        locationResult: MyLocationResult
    ) {
        // permission check
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val client = LocationServices.getFusedLocationProviderClient(context)
        // retrieve last known location from fusedLocation client
        client.lastLocation
            .addOnSuccessListener(context
            ) { location ->
                if (location != null) {
                    locationResult.currentLocationSuccess(location)
                } else {
                    // A null last location (for example, no recent fix on the device) is reported
                    // as a failure with an empty message. A failed task reports "Failed", so
                    // callers can tell the two cases apart by the text.
                    locationResult.currentLocationFailed("")
                }
            }
            .addOnFailureListener(context) { _ ->
                locationResult.currentLocationFailed("Failed")
            }
    }

    /**
     * Reverse-geocodes to a single place name, picking the most specific field present:
     * sub-locality, then locality, sub-admin area, state and country. For example, a result with
     * no sub-locality but with a locality returns the locality. Returns "" when there is no match
     * or an IOException occurs. getFromLocation blocks on network I/O, so call this off the main
     * thread.
     */
    fun getAddressFromCoordinates(
        context: Context,
        latitude: Double,
        longitude: Double
    ): String {
        val geocoder = Geocoder(context, Locale.getDefault())
        val address: List<Address>
        var currentAddress = ""
        try {
            address = geocoder.getFromLocation(latitude, longitude, 1)
            if (address.size > 0) {
                val addressSub: String? = address[0].subLocality
                val locality: String? = address[0].locality
                val subAdminArea: String? = address[0].subAdminArea
                val state: String? = address[0].adminArea
                val country: String? = address[0].countryName
                currentAddress = if (addressSub != null) {
                    addressSub
                } else if (locality != null) {
                    locality
                } else if (subAdminArea != null) {
                    subAdminArea
                } else if (state != null) {
                    state
                } else if (country != null) {
                    country
                } else {
                    ""
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return currentAddress;
    }

    /**
     * Returns the country code of the first reverse-geocoded match, or "" when there is no match,
     * no code, or an IOException.
     */
    fun getCountryCodeFromCoordinates(
        context: Context,
        latitude: Double,
        longitude: Double
    ): String {
        val geocoder = Geocoder(context, Locale.getDefault())
        val address: List<Address>
        try {
            address = geocoder.getFromLocation(latitude, longitude, 1)
            if (address.size > 0) {
                return if (address[0].countryCode == null) {
                    ""
                } else {
                    address[0].countryCode
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Forward-geocodes up to 5 matches but uses only the first, returned as
     * "latitude,longitude,0". A null result returns null. An empty list makes address[0] throw,
     * and that, like any other exception, falls through to "0,0,0", so callers have to handle both
     * null and this value.
     */
    fun getCoordinatesFromAddress(
        context: Context,
        strAddress: String
    ): String? {
        val coder = Geocoder(context)
        val address: List<Address>?
        try {
            address = coder.getFromLocationName(strAddress, 5)
            if (address == null) {
                return null
            }
            val location: Address = address[0]
            return location.latitude.toString() + "," + location.longitude + "," + 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "0,0,0"
    }

    /**
     * Starts continuous updates when either fine or coarse permission is granted; with neither it
     * returns and no callback runs. stopGps runs first, so a repeated call replaces the earlier
     * subscription rather than adding a second one.
     */
    fun startGpsService(
        context: Context,
        gpsResult: MyGpsResult
    ) {
        // permission check
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        stopGps()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        locationCallback = object : LocationCallback() {
            // Each delivered batch forwards only its most recent fix to gpsResult.
            override fun onLocationResult(locationResult: LocationResult?) {

                super.onLocationResult(locationResult)
                gpsResult.gpsLocation(locationResult!!.lastLocation)
            }
        }
        val request = createLocationRequest()
        // With a null Looper, the fused client delivers callbacks on the calling thread's Looper,
        // so this must be called from a thread that has one, such as the main thread.
        val task: Task<Void> = mFusedLocationClient!!.requestLocationUpdates(
            request,
            locationCallback!!,
            null
        )
        task.addOnSuccessListener(
            object : OnSuccessListener<Void?> {
                override fun onSuccess(aVoid: Void?) {
                }
            })
        task.addOnFailureListener(
            object : OnFailureListener {
                override fun onFailure(it: Exception) {
                }
            })
    }

    /**
     * Sets up the location request
     */
    fun createLocationRequest(): LocationRequest {
        // Sets a 4 s desired interval and a 2 s cap on how often updates may arrive, with
        // high-accuracy priority (GPS when it is available).
        val request = LocationRequest()

        // Sets the desired interval for active location updates. This interval is
        // inexact.
        request.interval = UPDATE_INTERVAL.toLong()

        // Sets the fastest rate for active location updates.
        request.fastestInterval = FASTEST_UPDATE_INTERVAL.toLong()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return request
    }

    /**
     * Does nothing when no updates are running. Otherwise it unregisters the stored callback and
     * clears the client, so the next start builds a new one; the callback field itself stays set.
     */
    fun stopGps() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient!!.removeLocationUpdates(locationCallback!!)
            mFusedLocationClient = null
        }
    }
}
