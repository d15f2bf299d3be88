/*
 * Stand-in for the Places SDK (com.google.android.libraries.places). Google Play services and the
 * Places web service are missing on these machines: place search hands the typed name on to
 * android.location.Geocoder. Written from what this app calls; not the library's source.
 */
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

/** A found place; a field not asked for with setPlaceFields is null. */
class Place internal constructor(val name: String?, val latLng: LatLng?) {

    enum class Field { ID, NAME, LAT_LNG }
}
