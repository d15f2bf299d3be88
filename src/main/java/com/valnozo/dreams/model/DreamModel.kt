/*
 * One dream entry and its tafsir; Serializable so lists travel in Intent extras.
 */
package com.valnozo.dreams.model

import java.io.Serializable

data class DreamModel(
    var id: Int,
    var book: Int,
    var letter: String,
    var chapter: String,
    var dream: String,
    var tafsir: String,
    var lang: String,
    var sort: Int
) : Serializable
