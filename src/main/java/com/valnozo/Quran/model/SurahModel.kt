/*
 * Surah number and name, with a heart flag that defaults to false.
 */
package com.valnozo.Quran.model

data class SurahModel(
    var surahNo: Int,
    var surahName: String,
    var heart: Boolean = false
)
