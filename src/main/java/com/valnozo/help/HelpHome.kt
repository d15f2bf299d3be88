/*
 * Hosts the two help pages in a ViewPager, with two dots showing which page is current.
 * BaseActivity swaps in the layout and supplies the drawer that the menu button toggles. The back
 * button finishes the activity. themeSettings sets the starting dot state, and the page listener
 * keeps the filled dot in step while the pager scrolls.
 */
package com.valnozo.help

import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import kotlinx.android.synthetic.main.activity_help_home.*

public class HelpHome : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before themeSettings and the click listeners, because they use views from
        // this layout.
        replaceContentLayout(R.layout.activity_help_home)

        themeSettings()

        menu.setOnClickListener {
            Utils.clickEffect(menu)
            drawerToggle()
        }

        back.setOnClickListener {
            Utils.clickEffect(back)
            finish()
        }

        viewpager.adapter = HelpPagerAdapter(this@HelpHome, supportFragmentManager)

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                LogUtil.loge("onPageScrolled: $position")

                // position is the leftmost visible page. While dragging from 0 toward 1, the first
                // dot stays filled until page 1 settles. Positions other than 0 and 1 are ignored.
                when (position) {
                    0 -> {

                        dotOne.background = Utils.getFillDot(this@HelpHome)
                        dotTwo.background = Utils.getEmptyDot(this@HelpHome)
                    }
                    1 -> {
                        dotTwo.background = Utils.getFillDot(this@HelpHome)
                        dotOne.background = Utils.getEmptyDot(this@HelpHome)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

                LogUtil.loge("onPageSelected: $position")
            }
        })
    }

    private fun themeSettings() {

        Utils.setTintColor(this,menu)
        Utils.setTintColor(this,back)

        // Page 0 is shown first, so its dot starts filled before any scroll callback arrives.
        dotOne.background = Utils.getFillDot(this)
        dotTwo.background = Utils.getEmptyDot(this)
    }
}
