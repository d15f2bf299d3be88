/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func
import java.util.WeakHashMap

/**
 * Handle on the app's download queue. Every instance from [Impl.getInstance] for the same
 * application shares one queue and one set of listeners; the calls take effect on the main thread
 * after they return.
 */
class Fetch private constructor(private val engine: FetchEngine) {

    fun addListener(listener: FetchListener): Fetch {
        engine.addListener(listener)
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        engine.removeListener(listener)
        return this
    }

    /** Queues the request; a request whose download is already waiting or running is ignored. */
    fun enqueue(request: Request): Fetch {
        engine.enqueue(request)
        return this
    }

    /** Stops a waiting or running download and reports onCancelled; the download stays listed. */
    fun cancel(id: Int): Fetch {
        engine.cancel(id)
        return this
    }

    /** Forgets the download (stopping it if running) and keeps its file; reports onRemoved. */
    fun remove(id: Int): Fetch {
        engine.remove(id, false)
        return this
    }

    /** Forgets the download (stopping it if running) and deletes its file; reports onDeleted. */
    fun delete(id: Int): Fetch {
        engine.remove(id, true)
        return this
    }

    /** Hands every listed download to [func] on the main thread. */
    fun getDownloads(func: Func<List<Download>>): Fetch {
        engine.getDownloads(func)
        return this
    }

    /** Releases this handle; the queue it shares with the app's other instances goes on. */
    fun close() {
    }

    object Impl {
        private val engines = WeakHashMap<Any, FetchEngine>()

        @JvmStatic
        fun getInstance(configuration: FetchConfiguration): Fetch {
            val engine = synchronized(engines) {
                engines.getOrPut(configuration.appContext) { FetchEngine() }
            }
            engine.setConcurrentLimit(configuration.concurrentLimit)
            return Fetch(engine)
        }
    }
}
