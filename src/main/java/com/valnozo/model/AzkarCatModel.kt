/*
 * Mutable data record of integer ids and counters, two strings, and heart defaulting to false.
 */
package com.valnozo.model

data class AzkarCatModel(
    var id: Int,
    var count: Int,
    var sort: Int,
    var type: Int,
    var title: String,
    var name: String,
    var heart: Boolean = false
)
