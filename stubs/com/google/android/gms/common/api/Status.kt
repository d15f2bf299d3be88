/*
 * Stand-in for com.google.android.gms.common.api.Status (Google Play services; Play services is
 * missing on these machines). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.common.api

/** The outcome of a failed call: a code and a message. This app only logs it. */
class Status(val statusCode: Int, val statusMessage: String?) {

    override fun toString(): String = "Status{statusCode=$statusCode, statusMessage=$statusMessage}"
}
