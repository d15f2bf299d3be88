/*
 * Supplies one TafsirFrag per entry of models and passes only the page index in its "position"
 * argument. The models themselves are not handed to the fragments; only their count decides how
 * many pages exist.
 */
package com.valnozo.tafsir.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.valnozo.tafsir.fragment.TafsirFrag
import com.valnozo.tafsir.model.TafsirPageModel

class TafsirPagerAdapter(fragmentManager: FragmentManager, val models: ArrayList<TafsirPageModel>) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        val bundle = Bundle().also { it.putInt("position", position) }
        return TafsirFrag().also { it.arguments = bundle }
    }

    override fun getCount(): Int {
        return models.size
    }
}
