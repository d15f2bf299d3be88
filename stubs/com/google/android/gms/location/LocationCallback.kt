/*
 * Stand-in for the fused location client (com.google.android.gms.location). Google Play services,
 * the host program the real client talks to, is missing on these machines: this one hands on to
 * android.location.LocationManager (getLastKnownLocation, requestLocationUpdates,
 * removeUpdates). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {
    }
}
