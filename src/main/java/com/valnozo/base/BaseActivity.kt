/*
 * Base screen that applies the saved theme and language, hosts a drawer, progress bar and ad
 * banner, and lets subclasses swap in their own content. onCreate records the theme position and
 * language it applied. onResume compares them with SettingsStore and recreates the activity when
 * either has changed. Two broadcast receivers live from onCreate to onDestroy: "CloseAll" finishes
 * the activity and "CloseMenu" closes the drawer. Subclasses call replaceContentLayout once after
 * super.onCreate. That call also applies the language, recolors the status bar and loads a banner
 * ad.
 */
package com.valnozo.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

open class BaseActivity : AppCompatActivity() {
    /**
     * Theme position applied in onCreate. In night mode it holds the dark position, so onResume
     * can tell when the stored choice no longer matches.
     */
    var selectedTheme: Int = 0
    var selectedLanguage: String = ""

    /**
     * setTheme must run before super.onCreate and setContentView, or the inflated views would keep
     * the manifest theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Selection of Theme...

        if (!SettingsStore.isNightMode(this)) {
            setTheme(Utils.getSelectedTheme(this))
            selectedTheme = SettingsStore.getSelectedThemePosition(this)
        } else {
            setTheme(R.style.Theme_dark)
            selectedTheme = Utils.getDarkThemePosition()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        // Every live BaseActivity receives these broadcasts, so one "CloseAll" finishes all of
        // them. Both are unregistered in onDestroy.
        registerReceiver(CloseAll, IntentFilter("CloseAll"))
        registerReceiver(CloseMenu, IntentFilter("CloseMenu"))

        selectedLanguage = SettingsStore.getLanguage(this)
    }

    override fun onResume() {
        super.onResume()

        // Check if theme has changed or not
        if (!SettingsStore.isNightMode(this)) {
            // The day and night branches compare against different sources, which mirrors how
            // onCreate chose selectedTheme.
            if (selectedTheme != SettingsStore.getSelectedThemePosition(this)) {
                LogUtil.loge("onResume base: Theme Changed")
                reloadScreen()
            }
        } else if (selectedTheme != Utils.getDarkThemePosition()) {
            LogUtil.loge("onResume base: Theme Changed")
            reloadScreen()
        }

        // check if selected language has changed or not
        if (selectedLanguage != SettingsStore.getLanguage(this)) {
            LogUtil.loge("onResume base: Language Changed")
            reloadScreen()
        }
    }

    /**
     * Defers recreate by 50 ms through a Handler on the calling thread's looper, instead of
     * recreating inside onResume itself.
     */
    private fun reloadScreen() {
        val r = Runnable { recreate() }
        Handler().postDelayed(r, 50)
    }

    /**
     * Replaces the content_frame placeholder with the inflated layout at the same child index, so
     * siblings keep their order. It works only while content_frame exists, so a second call finds
     * no placeholder unless the new layout supplies one.
     */
    protected fun replaceContentLayout(sourceId: Int) {
        // The locale is set before inflation, so strings in the new layout resolve in the chosen
        // language.
        Utils.setLanguageForApp(this, SettingsStore.getLanguage(this))

        val parent = findViewById<FrameLayout>(R.id.content_frame).parent as ViewGroup
        val index = parent.indexOfChild(findViewById<FrameLayout>(R.id.content_frame))

        parent.removeView(findViewById<FrameLayout>(R.id.content_frame))
        // attachToRoot is false because the view is added manually at the saved index.
        val view = layoutInflater.inflate(sourceId, parent, false)
        parent.addView(view, index)

        Utils.changeStatusBarColor(this, Utils.getColorFromAttr(this, R.attr.colorPrimaryDark))

        loadAdmobAd()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(CloseAll)
        unregisterReceiver(CloseMenu)
    }

    private val CloseAll = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.loge("CloseAll")
            finish()
        }
    }

    private val CloseMenu = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.loge("CloseMenu")
            closeDrawer()
        }
    }

    /**
     * Tracks only the last openDrawer or closeDrawer call. Swiping the drawer does not update it,
     * which is why drawerToggle asks DrawerLayout directly.
     */
    var open = false
    fun openDrawer() {
        open = true
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
    }

    fun closeDrawer() {
        open = false
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    fun drawerToggle() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            closeDrawer()
        } else {
            openDrawer()
        }
    }

    fun showShortToast(msg: String) {
        if (applicationContext == null) {
            return
        }
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Does nothing when the current view tree has no progressBar.
     */
    fun hideProgress() {
        if (findViewById<ProgressBar>(R.id.progressBar) != null) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    fun hideAd() {
        findViewById<RelativeLayout>(R.id.adParent).visibility = View.GONE
    }

    /**
     * When ads are disabled, the method returns before touching adParent. Otherwise removeAllViews
     * clears any earlier banner so repeated calls do not stack banners. The new SMART_BANNER is
     * pinned to the bottom of adParent.
     */
    fun loadAdmobAd() {
        if (!Constants.enableAds) {
            LogUtil.loge("ads are disabled")
            return
        }
        findViewById<RelativeLayout>(R.id.adParent).removeAllViews()
        MobileAds.initialize(this, Constants.admobAppId)
        val adRequest = AdRequest.Builder().build()
        val adView = AdView(this)
        adView.setAdSize(AdSize.SMART_BANNER)
        adView.adUnitId = Constants.admobAdUnitId
        adView.loadAd(adRequest)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        findViewById<RelativeLayout>(R.id.adParent).addView(adView, layoutParams)

        // The listener is attached after loadAd. onAdLoaded hides testView only once an ad
        // actually arrives.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                LogUtil.loge("onAdLoaded")
                findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            }
        }
    }
}
