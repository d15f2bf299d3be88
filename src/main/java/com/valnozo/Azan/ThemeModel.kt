/*
 * Holds a colour value and a flag that marks whether it is selected.
 */
package com.valnozo.Azan

data class ThemeModel(
    var color: Int,
    var selected: Boolean
)
