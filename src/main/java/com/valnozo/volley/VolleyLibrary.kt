/*
 * One Volley request queue for the whole app, built on the application context so it outlives
 * the activity that first asks for it.
 */
package com.valnozo.volley

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleyLibrary private constructor(context: Context) {
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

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
