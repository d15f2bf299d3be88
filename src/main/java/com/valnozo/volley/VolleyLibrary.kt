/*
 * One Volley request queue for the whole app, built on the application context so it outlives
 * the activity that first asks for it.
 */
package com.valnozo.volley

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

class VolleyLibrary private constructor(context: Context) {
    // Built as Volley.newRequestQueue does on API 9+; that helper also names the Apache HttpClient
    // stack, which the current Android runtime no longer has.
    private val requestQueue: RequestQueue =
        RequestQueue(DiskBasedCache(File(context.applicationContext.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }

    /**
     * Queues the request under the tag (a default tag when it is empty). shouldCache decides
     * whether Volley may answer it from, and store it in, its disk cache.
     */
    fun <T> addToRequestQueue(req: Request<T>, tag: String, shouldCache: Boolean) {
        req.setTag(if (tag.isEmpty()) TAG else tag)
        req.setShouldCache(shouldCache)
        requestQueue.add(req)
    }

    companion object {
        private const val TAG = "VolleyLibrary"

        @Volatile
        private var instance: VolleyLibrary? = null

        @JvmStatic
        fun getInstance(context: Context): VolleyLibrary {
            return instance ?: synchronized(this) {
                instance ?: VolleyLibrary(context).also { instance = it }
            }
        }
    }
}
