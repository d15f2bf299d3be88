/*
 * Mutable data class pairing a url with a filePath; queued defaults to false.
 */
package com.valnozo.Audio.model

data class DownloadModel(
    var url: String,
    var filePath: String,
    var queued: Boolean = false
)
