/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). Google Play services, the host
 * program the real library renders through, is missing on these machines: this map draws nothing,
 * records the markers and the camera it is given, and calls onMapReady. Written from what this app
 * calls; not the library's source.
 */
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null

    fun position(latLng: LatLng): MarkerOptions {
        position = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }
}
