/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads). Google Play services, the host program
 * the real client library needs, is missing on these machines, so this stand-in loads nothing and
 * shows nothing. Written from what this app calls; not the library's source.
 */
package com.google.android.gms.ads

/** Ad events. The stand-in never loads an ad, so [onAdLoaded] is never called. */
abstract class AdListener {
    open fun onAdLoaded() {
    }
}
