/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

import android.content.Context

class FetchConfiguration private constructor(internal val appContext: Context, internal val concurrentLimit: Int) {

    class Builder(context: Context) {
        private val appContext: Context = context.applicationContext ?: context
        private var concurrentLimit = 1

        /** How many downloads run at the same time. */
        fun setDownloadConcurrentLimit(limit: Int): Builder {
            concurrentLimit = if (limit < 1) 1 else limit
            return this
        }

        fun build(): FetchConfiguration = FetchConfiguration(appContext, concurrentLimit)
    }
}
