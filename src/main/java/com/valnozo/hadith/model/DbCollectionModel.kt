/*
 * Holds one collection record: a non-null string id, nine non-null integer fields and four
 * nullable text fields; data-class equality compares all fourteen.
 */
package com.valnozo.hadith.model

data class DbCollectionModel(
    var id_col : String,
    var name_ar : String?,
    var name_en : String? ,
    var sort : Int,
    var dob_ad : Int,
    var dob_ah : Int,
    var dod_ad : Int,
    var dod_ah : Int,
    var age : Int,
    var hadith_count : Int,
    var book_count : Int,
    var chapter_count : Int,
    var about_ar : String?,
    var about_en : String?
)
