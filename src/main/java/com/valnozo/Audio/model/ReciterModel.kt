/*
 * Mutable data class whose generated equality compares all seven fields, including heart.
 */
package com.valnozo.Audio.model

data class ReciterModel(
    var name: String,
    var rewayat: String,
    var letter:String,
    var folder: String,
    var surahsCount: Int,
    var surahs: String,
    var heart: Boolean)
