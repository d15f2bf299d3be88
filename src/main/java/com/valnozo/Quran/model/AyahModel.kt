/*
 * Holds one verse's text together with its surah and verse numbers.
 */
package com.valnozo.Quran.model

data class AyahModel(
    var surahNo: Int,
    var ayahNo: Int,
    var quran: String
)
