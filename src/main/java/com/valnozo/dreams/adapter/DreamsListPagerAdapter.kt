/*
 * Supplies a fixed number of pager pages, each a new DreamsListF. Each page gets its own index
 * stored under the "position" key in its arguments.
 */
package com.valnozo.dreams.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.valnozo.dreams.fragment.DreamsListF

class DreamsListPagerAdapter(
    fm: FragmentManager,
    val size: Int
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {

        val bundle = Bundle()
        bundle.putInt("position", position)

        val frag: Fragment = DreamsListF()
        frag.arguments = bundle
        return frag
    }

    override fun getCount(): Int {

        return size
    }
}
