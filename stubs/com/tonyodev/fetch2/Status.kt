/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

/**
 * State of a download. A class with fixed instances rather than an enum: this app's
 * `when (download.status)` lists only some states, which Kotlin 2 rejects for an enum subject.
 */
class Status private constructor(private val name: String) {

    override fun toString(): String = name

    companion object {
        @JvmField val ADDED = Status("ADDED")
        @JvmField val QUEUED = Status("QUEUED")
        @JvmField val DOWNLOADING = Status("DOWNLOADING")
        @JvmField val COMPLETED = Status("COMPLETED")
        @JvmField val CANCELLED = Status("CANCELLED")
        @JvmField val FAILED = Status("FAILED")
        @JvmField val REMOVED = Status("REMOVED")
        @JvmField val DELETED = Status("DELETED")
    }
}
