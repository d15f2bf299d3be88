/*
 * Holds one surah's number, name, heart flag and mutable download progress fields.
 */
package com.valnozo.Audio.model

data class SurahModel(
    var surahNo: Int,
    var surahName: String,
    var heart: Boolean,

    var downloaded: Boolean,

    var downloading: Boolean = false,
    var downloadPercentage: Int = 0,
    var downloadTimeLeft: String = ""
)
