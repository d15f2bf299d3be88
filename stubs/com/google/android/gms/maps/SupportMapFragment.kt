/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). Google Play services, the host
 * program the real library renders through, is missing on these machines: this map draws nothing,
 * records the markers and the camera it is given, and calls onMapReady. Written from what this app
 * calls; not the library's source.
 */
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/** The map fragment: an empty view, and one [GoogleMap] handed to every getMapAsync caller. */
class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** Calls [callback] with the map on the main thread, after this call returns. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
