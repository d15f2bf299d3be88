/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services Tasks API; Play
 * services is missing on these machines). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
