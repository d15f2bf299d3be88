/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). Google Play services, the host
 * program the real library renders through, is missing on these machines: this map draws nothing,
 * records the markers and the camera it is given, and calls onMapReady. Written from what this app
 * calls; not the library's source.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/** The map: keeps its settings, markers and camera; shows nothing. */
class GoogleMap internal constructor() {

    var mapType = 1
    val uiSettings = UiSettings()

    /** Markers added so far, oldest first. */
    val markers: List<Marker>
        get() = markerList

    /** Where the camera was last moved to, or null before any move. */
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 0f
        private set

    private val markerList = ArrayList<Marker>()

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position, options.title)
        markerList.add(marker)
        return marker
    }

    /** Moves the camera at once (there is nothing to animate). */
    fun animateCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }
}
