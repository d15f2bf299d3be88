/*
 * Mutable data record of five integer fields, including catId and readCount.
 */
package com.valnozo.model

data class AzkarModel(var id: Int, var catId: Int, var count: Int, var sort: Int, var readCount: Int)
