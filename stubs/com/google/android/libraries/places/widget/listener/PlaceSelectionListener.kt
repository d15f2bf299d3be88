/*
 * Stand-in for the Places SDK (com.google.android.libraries.places). Google Play services and the
 * Places web service are missing on these machines: place search hands the typed name on to
 * android.location.Geocoder. Written from what this app calls; not the library's source.
 */
package com.google.android.libraries.places.widget.listener

import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place

interface PlaceSelectionListener {
    fun onPlaceSelected(place: Place)

    fun onError(status: Status)
}
