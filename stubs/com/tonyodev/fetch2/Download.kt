/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

/**
 * A download as it stood when handed out. [total] is -1 while the size is unknown; [progress] is
 * the percent done, or -1 while the size is unknown.
 */
class Download internal constructor(
    val id: Int,
    val url: String,
    val file: String,
    val status: Status,
    val downloaded: Long,
    val total: Long,
    val error: Error
) {
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> -1
        }
}
