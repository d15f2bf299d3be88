/*
 * Stand-in for the Places SDK (com.google.android.libraries.places). Google Play services and the
 * Places web service are missing on these machines: place search hands the typed name on to
 * android.location.Geocoder. Written from what this app calls; not the library's source.
 */
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    @Volatile
    private var initialized = false

    /** Records that the app set Places up; the key is not used (there is no web service to call). */
    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
