/*
 * Mutable data class with the same seven fields as ReciterModel, but declared as a separate type.
 */
package com.valnozo.Audio.model

data class FavoriteReciterModel(
    var name: String,
    var rewayat: String,
    var letter:String,
    var folder: String,
    var surahsCount: Int,
    var surahs: String,
    var heart: Boolean
)
