/*
 * Callback that delivers a list of AyahModel results to its implementer.
 */
package com.valnozo.interface_

import com.valnozo.Quran.model.AyahModel

import java.util.ArrayList

interface DiacriticsResult{
    fun diacriticsResult(models: ArrayList<AyahModel>)
}
