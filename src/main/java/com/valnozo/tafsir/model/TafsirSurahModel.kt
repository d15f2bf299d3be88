/*
 * Mutable record holding an integer id and ayahs count with language and name strings.
 */
package com.valnozo.tafsir.model

data class TafsirSurahModel(
    var id: Int,
    var lang: String,
    var name: String,
    var ayahs: Int,
)
