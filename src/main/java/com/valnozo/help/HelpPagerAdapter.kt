/*
 * Supplies the help ViewPager's pages. Position 0 gives a new Help1Frag and every other position a
 * Help2Frag, each with an empty arguments bundle.
 */
package com.valnozo.help

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

class HelpPagerAdapter(private val mContext:Context, fm: androidx.fragment.app.FragmentManager)
    : androidx.fragment.app.FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {

        return if (position == 0) {

            val args = Bundle()
            val frag = Help1Frag()
            frag.arguments = args

            frag

        } else {

            val args = Bundle()
            val frag = Help2Frag()
            frag.arguments = args

            frag
        }
    }

    override fun getCount(): Int {

        // Must match the positions getItem handles and the two dots in HelpHome.
        return 2
    }
}
