/*
 * Holds one azan audio's name, file path and URL, plus mutable selection, playback and download
 * state.
 */
package com.valnozo.Azan

data class AzanAudioModel(

    var name: String,
    var filePath: String,
    var url: String,

    var selected: Boolean = false,
    var fileExists: Boolean = false,
    var isPlaying: Boolean = false,
    var downloaded: Boolean = false,

    var downloading: Boolean = false,
    var downloadPercentage: Int = 0,
    var downloadTimeLeft: String = ""
)
