/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads). Google Play services, the host program
 * the real client library needs, is missing on these machines, so this stand-in loads nothing and
 * shows nothing. Written from what this app calls; not the library's source.
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * The banner view: an empty FrameLayout. [loadAd] requests nothing, so it stays empty and the
 * listener gets no events.
 */
class AdView(context: Context) : FrameLayout(context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
    }
}
