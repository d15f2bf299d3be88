/*
 * Mutable data class whose last three download fields have defaults, so callers may omit them.
 */
package com.valnozo.Audio.model

data class FavoriteSurahModel(
    var surahNo: Int,
    var surahName: String,
    var heart: Boolean,
    var downloaded : Boolean,
    var downloading : Boolean = false,
    var downloadPercentage: Int = 0,
    var downloadTimeLeft: String = ""

)
