/*
 * Mutable data record pairing an integer id with three text fields.
 */
package com.valnozo.model

data class AzkarDataModel(
    var id: Int,
    var blessing: String,
    var help: String,
    var zekr: String
)
