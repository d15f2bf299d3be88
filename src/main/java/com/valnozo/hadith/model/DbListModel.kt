/*
 * Mutable holder for a database's name, size, version and file path.
 */
package com.valnozo.hadith.model

data class DbListModel(var dbName:String,var dbSize:String,var dbVersion:String,var filePath:String)
