/*
 * Holds one book record as mutable fields; both names may be null, but the hadith range may not.
 */
package com.valnozo.hadith.model

data class DbBookModel (
    var id_book : Int,
    var id_col : String ,
    var book_num : String,
    var name_ar : String?,
    var name_en : String?,
    var hadith_from : String ,
    var hadith_to : String
)
