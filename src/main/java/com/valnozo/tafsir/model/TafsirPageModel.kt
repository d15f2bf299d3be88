/*
 * Mutable record pairing an integer page with string surah and ayah ids and content.
 */
package com.valnozo.tafsir.model

data class TafsirPageModel(
    var page: Int,
    var surahId: String,
    var ayahId: String,
    var content: String
)
