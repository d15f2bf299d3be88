/*
 * Holds an id, a name and a mutable selection flag; equality includes selected.
 */
package com.valnozo.tafsir.model

data class SearchListModel(
    var id: String,
    var name: String,
    var selected: Boolean
)
