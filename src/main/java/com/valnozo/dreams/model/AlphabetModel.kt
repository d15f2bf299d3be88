/*
 * Plain id and name pair, with data-class equality and copy.
 */
package com.valnozo.dreams.model

data class AlphabetModel(
    var id: Int,
    var name: String
)
