/*
 * Mutable record holding integer mazhab, count and sort, plus name and language strings.
 */
package com.valnozo.tafsir.model

data class TafsirMazhabModel(
    var mazhab: Int,
    var name: String,
    var lang: String,
    var count: Int,
    var sort: Int
)
