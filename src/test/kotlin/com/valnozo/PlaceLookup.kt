package com.valnozo

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The geocoding service for these tests: every Geocoder the app (or the places stand-in) creates
 * answers name and coordinate look-ups with [addresses]; Robolectric's own ShadowGeocoder keeps its
 * answer per Geocoder instance, which the app's own instances never see.
 */
@Implements(Geocoder::class)
class PlaceLookup {
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses.take(maxResults)

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        addresses.take(maxResults)

    companion object {
        @JvmStatic
        var addresses: List<Address> = emptyList()
    }
}
