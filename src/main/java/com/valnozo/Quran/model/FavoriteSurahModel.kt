/*
 * Pairs a surah's number and name with a favorite flag.
 */
package com.valnozo.Quran.model

data class FavoriteSurahModel(
    var surahNo : Int,
    var surahName : String,
    var favorite : Boolean
)
