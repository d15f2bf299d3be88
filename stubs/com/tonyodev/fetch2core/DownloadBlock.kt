/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2core

/**
 * A part of a download fetched on its own. This replacement downloads each file in one piece, so
 * listeners get an empty block list and no block updates.
 */
interface DownloadBlock
