/*
 * Holds one hadith record; its two text fields and reff may be null.
 */
package com.valnozo.hadith.model

data class DbHadithModel(
    var id_hadith : Int,
    var id_col : String ,
    var id_book : Int,
    var id_chap : Int,
    var hadith_ar : String?,
    var hadith_en : String?,
    var reff : String?
)
