/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). Google Play services, the host
 * program the real library renders through, is missing on these machines: this map draws nothing,
 * records the markers and the camera it is given, and calls onMapReady. Written from what this app
 * calls; not the library's source.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
