/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). Google Play services, the host
 * program the real library renders through, is missing on these machines: this map draws nothing,
 * records the markers and the camera it is given, and calls onMapReady. Written from what this app
 * calls; not the library's source.
 */
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
