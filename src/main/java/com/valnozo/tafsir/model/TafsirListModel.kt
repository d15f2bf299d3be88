/*
 * Mutable record describing one tafsir entry; dod is its only nullable field.
 */
package com.valnozo.tafsir.model

data class TafsirListModel(
    var tafsir: Int,
    var mazhab: Int,
    var name: String,
    var dod: String?,
    var lang: String,
    var sort: Int
)
