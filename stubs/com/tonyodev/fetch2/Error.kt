/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

/** Why a download failed. */
enum class Error {
    NONE,
    UNKNOWN,
    HTTP_NOT_FOUND,
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_TIMED_OUT,
    UNKNOWN_HOST,
    UNKNOWN_IO_ERROR
}
