/*
 * Mutable data record holding catId, catName and a boolean favorite flag.
 */
package com.valnozo.model

data class FavoriteAzkarModel(
    var catId: Int,
    var catName: String,
    var favorite: Boolean)
