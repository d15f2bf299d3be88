/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

/**
 * Download events, all called on the main thread. This replacement calls onAdded, onQueued,
 * onStarted, onProgress, onCompleted, onError, onCancelled, onRemoved and onDeleted; it never
 * waits for a network, pauses or splits into blocks, so the other three are not called.
 */
interface FetchListener {
    fun onAdded(download: Download)

    fun onQueued(download: Download, waitingOnNetwork: Boolean)

    fun onWaitingNetwork(download: Download)

    fun onCompleted(download: Download)

    fun onError(download: Download, error: Error, throwable: Throwable?)

    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)

    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)

    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)

    fun onPaused(download: Download)

    fun onResumed(download: Download)

    fun onCancelled(download: Download)

    fun onRemoved(download: Download)

    fun onDeleted(download: Download)
}
