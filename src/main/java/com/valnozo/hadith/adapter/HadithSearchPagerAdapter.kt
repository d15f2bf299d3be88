/*
 * Supplies one HadithSearchFrag page per hadith model in a search result list, with the page count
 * taken from the models list.
 */
package com.valnozo.hadith.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.valnozo.hadith.fragment.HadithSearchFrag
import com.valnozo.hadith.model.DbHadithModel

import java.util.ArrayList

class HadithSearchPagerAdapter(fm: FragmentManager,
                               val models: ArrayList<DbHadithModel>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        // The fragment receives just the index under the "position" key, not the model at that
        // index.
        bundle.putInt("position", position)

        val frag = HadithSearchFrag()
        frag.arguments = bundle

        return frag
    }

    override fun getCount(): Int {
        return models.size
    }
}
