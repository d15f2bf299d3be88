/*
 * Holds one chapter record; only its two integer ids are non-null.
 */
package com.valnozo.hadith.model

data class DbChapterModel(
    var id_chap : Int,
    var id_book : Int ,
    var chap_num : String?,
    var name_ar : String? ,
    var name_en : String?,
    var details_ar : String?,
    var details_en : String?
)
