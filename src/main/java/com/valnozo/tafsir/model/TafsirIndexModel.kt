/*
 * Mutable record of four integers; equality and hashing compare all four fields.
 */
package com.valnozo.tafsir.model

data class TafsirIndexModel(
    var tafsir: Int,
    var surah: Int,
    var ayah: Int,
    var page: Int
)
