/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services Tasks API; Play
 * services is missing on these machines). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
