/*
 * Stand-in for the fused location client (com.google.android.gms.location). Google Play services,
 * the host program the real client talks to, is missing on these machines: this one hands on to
 * android.location.LocationManager (getLastKnownLocation, requestLocationUpdates,
 * removeUpdates). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.location

/** How often updates are wanted. [interval] is passed to LocationManager as the minimum time. */
class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
