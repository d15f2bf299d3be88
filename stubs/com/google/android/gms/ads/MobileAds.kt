/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads). Google Play services, the host program
 * the real client library needs, is missing on these machines, so this stand-in loads nothing and
 * shows nothing. Written from what this app calls; not the library's source.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Nothing to start: there is no ad service. */
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}
