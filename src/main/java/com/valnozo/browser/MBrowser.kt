/*
 * In-app browser screen that shows the page given by the intent's "url" extra inside a WebView. A
 * toolbar offers menu, back, previous, next, home and refresh buttons. onResume validates the
 * extra, loads it and wires the buttons, starting both history arrows as inactive. MyWebViewClient
 * shows the progress bar while a page loads. When loading finishes, it recolors the arrows
 * according to whether the WebView can go back or forward. The ad loaded by replaceContentLayout
 * is hidden at once.
 */
package com.valnozo.browser

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.util.Utils

class MBrowser : BaseActivity() {
    /**
     * super.onCreate sets the theme and base layout before replaceContentLayout inflates the
     * browser layout. hideAd then hides the ad container that call filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_browser)

        themeSettings()

        hideAd()
    }

    /**
     * Gives every toolbar icon the theme's tint. The arrows are set inactive again in onResume.
     */
    private fun themeSettings() {
        Utils.setTintColor(this, findViewById<ImageView>(R.id.menu))
        Utils.setTintColor(this, findViewById<ImageView>(R.id.back))

        Utils.setTintColor(this, findViewById<ImageView>(R.id.prePage))
        Utils.setTintColor(this, findViewById<ImageView>(R.id.nextPage))
        Utils.setTintColor(this, findViewById<ImageView>(R.id.home))
        Utils.setTintColor(this, findViewById<ImageView>(R.id.refresh))
    }

    /**
     * The URL is read on every resume, so returning to this screen reloads the intent's URL rather
     * than the last page viewed.
     */
    override fun onResume() {
        super.onResume()

        // A missing or empty "url" extra closes the screen without loading anything.
        if (intent.getStringExtra("url") == null) {
            finish()
            return
        }
        var url: String = intent.getStringExtra("url")
        if (url.isEmpty()) {
            finish()
            return
        }
        url = intent.getStringExtra("url")

        setupWebView(url)
        // In right-to-left layouts the arrow images swap, so "previous" points right.
        if (!Utils.isRTL(this)) {
            findViewById<ImageView>(R.id.prePage).setImageResource(R.drawable.left_arrow)
            findViewById<ImageView>(R.id.nextPage).setImageResource(R.drawable.right_arrow)
        } else {
            findViewById<ImageView>(R.id.prePage).setImageResource(R.drawable.right_arrow)
            findViewById<ImageView>(R.id.nextPage).setImageResource(R.drawable.left_arrow)
        }

        // Listeners are set again on each resume and replace the earlier ones.
        setClickListeners()

        // Both arrows start inactive until onPageFinished inspects the history.
        Utils.setInactiveTintColor(this, findViewById<ImageView>(R.id.prePage))
        Utils.setInactiveTintColor(this, findViewById<ImageView>(R.id.nextPage))
    }

    private fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.menu))
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.back))
            finish()
        }

        // Does nothing when there is no back history. The next button behaves the same for forward
        // history.
        findViewById<ImageView>(R.id.prePage).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.prePage))
            if (findViewById<WebView>(R.id.webview).canGoBack()) {
                findViewById<WebView>(R.id.webview).goBack()
            }
        }

        findViewById<ImageView>(R.id.nextPage).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.nextPage))
            if (findViewById<WebView>(R.id.webview).canGoForward()) {
                findViewById<WebView>(R.id.webview).goForward()
            }
        }

        // Always loads Constants.website, whatever URL opened the screen.
        findViewById<ImageView>(R.id.home).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.home))
            findViewById<WebView>(R.id.webview).loadUrl(Constants.website)
        }

        findViewById<ImageView>(R.id.refresh).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.refresh))
            findViewById<WebView>(R.id.webview).reload()
        }
    }

    /**
     * Enables JavaScript and pinch zoom without on-screen zoom buttons. Setting a WebViewClient
     * keeps link navigation inside this WebView.
     */
    private fun setupWebView(url: String) {
        val webview = findViewById<WebView>(R.id.webview)
        webview.loadUrl(url)
        webview.settings.javaScriptEnabled = true
        webview.settings.setSupportZoom(true)
        webview.settings.builtInZoomControls = false
        webview.webViewClient = MyWebViewClient()
    }

    /**
     * Inner class, so its callbacks can reach the activity's showProgress, hideProgress and views.
     */
    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showProgress()

            Log.e("tag", "loading: $url")
        }

        /**
         * For example, after following one link canGoBack is true and canGoForward is false, so
         * previous is tinted active and next stays inactive.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            hideProgress()
            Log.e("tag", "finished: $url")

            if (findViewById<WebView>(R.id.webview).canGoBack()) {
                Utils.setTintColor(this@MBrowser, findViewById<ImageView>(R.id.prePage))
            } else {
                Utils.setInactiveTintColor(this@MBrowser, findViewById<ImageView>(R.id.prePage))
            }

            if (findViewById<WebView>(R.id.webview).canGoForward()) {
                Utils.setTintColor(this@MBrowser, findViewById<ImageView>(R.id.nextPage))
            } else {
                Utils.setInactiveTintColor(this@MBrowser, findViewById<ImageView>(R.id.nextPage))
            }
        }

    }


}
