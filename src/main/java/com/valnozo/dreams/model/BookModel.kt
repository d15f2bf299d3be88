/*
 * An id and name with an on/off flag, all mutable.
 */
package com.valnozo.dreams.model

data class BookModel(
    var id: Int,
    var name: String,
    var on: Boolean
)
