/*
 * Supplies one HadithFrag page per hadith model, with the page count tied to the size of the
 * models list.
 */
package com.valnozo.hadith.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.valnozo.hadith.fragment.HadithFrag
import com.valnozo.hadith.model.DbHadithModel

import java.util.ArrayList

class HadithPagerAdapter(fm: FragmentManager,
                         val models: ArrayList<DbHadithModel>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        // Only the index goes into the arguments under "position"; the model itself is not handed
        // to the fragment.
        bundle.putInt("position", position)

        val frag = HadithFrag()
        frag.arguments = bundle

        return frag
    }

    override fun getCount(): Int {
        return models.size
    }
}
