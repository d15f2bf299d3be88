/*
 * Shows a Google Maps search for mosques or halal restaurants inside an embedded WebView, centered
 * on a stored location or on a fresh GPS fix. onResume sets up the toolbar, configures the WebView
 * and loads the mosques tab once. loadTab uses the stored coordinates when they exist; otherwise it
 * goes through checkLocationPermission and then getCurrentLocation. Permission results come back
 * through onRequestPermissionsResult: code 100 retries the native location path, and code 200
 * answers a geolocation prompt from the page, using the origin and callback parked in fields.
 */
package com.valnozo.Mosques

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.interface_.MyGpsResult
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LocationUtil
import com.valnozo.util.Utils

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class MosquesHome : BaseActivity() {
    /**
     * Set after a GPS fix has been loaded, so later fixes are ignored; a tab that asks for a new
     * fix resets it.
     */
    var locFound = false
    /** The tab (1 mosques, else halal restaurants) a device fix is searched for. */
    var gpsTab = 1
    /** Set once the first resume has loaded the mosques tab. */
    var resumed = false
    /**
     * Pending page geolocation prompt, stored together with mGeoLocationRequestOrigin while
     * request code 200 is outstanding and answered in onRequestPermissionsResult.
     */
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    var mGeoLocationRequestOrigin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        replaceContentLayout(R.layout.activity_mosques_home)

        themeSettings()

        // Set click listeners
        findViewById<Button>(R.id.mosques).setOnClickListener {
            // Tab 1 is the mosque search.
            loadTab(1)
        }

        findViewById<Button>(R.id.food).setOnClickListener {
            // Any tab number other than 1 selects the halal restaurant search.
            loadTab(2)
        }
    }

    /**
     * Applies the theme tint to the six toolbar icons; onResume later dims the two history arrows
     * until a page reports history.
     */
    private fun themeSettings() {

        var view: ImageView = findViewById(R.id.menu)
        Utils.setTintColor(this, view)

        view = findViewById(R.id.back)
        Utils.setTintColor(this, view)

        view = findViewById(R.id.prePage)
        Utils.setTintColor(this, view)

        view = findViewById(R.id.nextPage)
        Utils.setTintColor(this, view)

        view = findViewById(R.id.home)
        Utils.setTintColor(this, view)

        view = findViewById(R.id.refresh)
        Utils.setTintColor(this, view)

    }

    override fun onResume() {
        super.onResume()

        // In right-to-left layouts the arrow images are swapped, so prePage still points toward
        // the reading-backward side.
        if (!Utils.isRTL(this)) {
            findViewById<ImageView>(R.id.prePage).setImageResource(R.drawable.left_arrow)
            findViewById<ImageView>(R.id.nextPage).setImageResource(R.drawable.right_arrow)
        } else {
            findViewById<ImageView>(R.id.prePage).setImageResource(R.drawable.right_arrow)
            findViewById<ImageView>(R.id.nextPage).setImageResource(R.drawable.left_arrow)
        }
        // This runs on every resume, so listeners and WebView clients are reattached; the mosques
        // tab is loaded on the first resume only, and later ones keep the shown tab and page,
        // retrying only a device fix still missing while the location permission is held.
        setClickListeners()
        // Both arrows start inactive; onPageFinished re-tints them once canGoBack and canGoForward
        // are known.
        Utils.setInactiveTintColor(this, findViewById(R.id.prePage))
        Utils.setInactiveTintColor(this, findViewById(R.id.nextPage))
        setupWebView()
        if (!resumed || findViewById<WebView>(R.id.webview).url == null &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) loadTab(gpsTab)
        resumed = true
    }

    private fun loadTab(tabNo: Int) {
        if (tabNo == 1) {
            showMosquesSelected()
        } else {
            showFoodSelected()
        }

        // A non-empty stored location skips GPS entirely; an empty one falls through to the
        // permission and GPS flow.
        if (SettingsStore.getCurrentLocation(this).isNotEmpty()) {
            // Use existing location
            val location = SettingsStore.getCurrentLocationCoordinates(this)
            // The stored coordinates must be in "lat,lng" form: "21.4,39.8" gives latitude "21.4"
            // and longitude "39.8", and the URL ends in @21.4,39.8,10.66z, which is the Maps
            // center and zoom.
            val latLng = location.split(",")
            val latitude = latLng[0]
            val longitude = latLng[1]

            val url: String
            if (tabNo == 1) {
                url =
                    "https://www.google.com/maps/search/mosque/@$latitude,$longitude,10.66z"
                findViewById<WebView>(R.id.webview).loadUrl(url)
            } else {
                url =
                    "https://www.google.com/maps/search/halal+restaurant/@$latitude,$longitude,10.66z"
                findViewById<WebView>(R.id.webview).loadUrl(url)
            }
        } else {
            // Get current location
            locFound = false
            gpsTab = tabNo
            checkLocationPermission()
        }
    }

    /**
     * Selected tab gets the filled background and text color, the other the empty style; left and
     * right drawables match the buttons' positions.
     */
    private fun showMosquesSelected() {
        findViewById<Button>(R.id.mosques)
            .background = Utils.getLeftButtonFill(this)
        findViewById<Button>(R.id.food)
            .background = Utils.getRightButtonEmpty(this)
        Utils.setFillButtonTextColor(this, findViewById(R.id.mosques))
        Utils.setEmptyButtonTextColor(this, findViewById(R.id.food))

    }

    private fun showFoodSelected() {
        findViewById<Button>(R.id.mosques)
            .background = Utils.getLeftButtonEmpty(this)
        findViewById<Button>(R.id.food)
            .background = Utils.getRightButtonFill(this)
        Utils.setEmptyButtonTextColor(this, findViewById(R.id.mosques))
        Utils.setFillButtonTextColor(this, findViewById(R.id.food))

    }

    /**
     * Requests fine location with code 100 when it is missing; the result returns through
     * onRequestPermissionsResult, which on a grant calls this method again to re-read the
     * permission.
     */
    private fun checkLocationPermission() {
        // First check if we have the required permissions
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request fine location permission
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                100
            )
            // Returning here means getCurrentLocation only runs once the permission is actually
            // held.
            return
        }

        // If we have permission, get the current location
        getCurrentLocation()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied code 100 request is not asked again; a granted one re-reads the permission
        // through checkSelfPermission.
        if (requestCode == 100) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                checkLocationPermission()
        } else if (requestCode == 200) {
            // Answers the page's parked prompt with allow and retain both true, so the WebView
            // keeps the grant for that origin.
            mGeoLocationCallback?.invoke(
                mGeoLocationRequestOrigin,
                true,
                true
            )
        }
    }

    private fun getCurrentLocation() {
        // With GPS off, an alert is shown and nothing is loaded until the next attempt.
        if (!LocationUtil.isGpsOn(this)) {
            LocationUtil.showGpsDisabledAlert(
                this,
                resources
                    .getString(R.string.gpsTitle),
                resources
                    .getString(R.string.gpsMsg)
            )
            return
        }

        // Progress stays visible until the first location callback arrives.
        showProgress()
        LocationUtil.startGpsService(this, object : MyGpsResult {
            override fun gpsLocation(currentLocation: Location) {
                hideProgress()
                // Guards against repeated fixes loading the page again; GPS is stopped before the
                // one load.
                if (locFound) return

                LocationUtil.stopGps()
                var url =
                    "https://www.google.com/maps/search/" + (if (gpsTab == 1) "mosque" else "halal+restaurant") + "/@" + currentLocation.latitude + "," + currentLocation.longitude +
                            ",10.66z"
                findViewById<WebView>(R.id.webview).loadUrl(url)
                locFound = true

            }

        })
    }

    /**
     * Toolbar actions: the menu toggles the drawer, back finishes the activity, the arrows move
     * through WebView history only when it allows, home loads Constants.website and refresh
     * reloads the current page.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(it)
            drawerToggle()
        }


        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(it)
            finish()
        }
        findViewById<ImageView>(R.id.prePage).setOnClickListener {
            Utils.clickEffect(it)
            if (findViewById<WebView>(R.id.webview).canGoBack())
                findViewById<WebView>(R.id.webview).goBack()
        }
        findViewById<ImageView>(R.id.nextPage).setOnClickListener {
            Utils.clickEffect(it)
            if (findViewById<WebView>(R.id.webview).canGoForward())
                findViewById<WebView>(R.id.webview).goForward()
        }
        findViewById<ImageView>(R.id.home).setOnClickListener {
            Utils.clickEffect(it)
            findViewById<WebView>(R.id.webview).loadUrl(Constants.website)
        }
        findViewById<ImageView>(R.id.refresh).setOnClickListener {
            Utils.clickEffect(it)
            findViewById<WebView>(R.id.webview).reload()
        }
    }

    /**
     * Shows progress while a page loads and updates the arrow tints from the WebView history after
     * each finished load.
     */
    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favIcon: Bitmap?) {
            super.onPageStarted(view, url, favIcon)
            showProgress()
            Log.e("tag", "loading: $url")
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            hideProgress()
            Log.e("tag", "finished: $url")
            // An arrow gets the active tint only when its direction has history; otherwise it gets
            // the inactive tint.
            if (findViewById<WebView>(R.id.webview).canGoBack())
                Utils.setTintColor(this@MosquesHome, findViewById(R.id.prePage))
            else
                Utils.setInactiveTintColor(this@MosquesHome, findViewById(R.id.prePage))
            if (findViewById<WebView>(R.id.webview).canGoForward())
                Utils.setTintColor(this@MosquesHome, findViewById(R.id.nextPage))
            else
                Utils.setInactiveTintColor(this@MosquesHome, findViewById(R.id.nextPage))
        }

    }

    private fun setupWebView() {
        // JavaScript is enabled for the Maps pages, and built-in zoom controls allow pinch zoom
        // inside the WebView.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = true
        // New client instances are set on every call, since setupWebView runs from onResume.
        findViewById<WebView>(R.id.webview).webViewClient = MyWebViewClient()
        findViewById<WebView>(R.id.webview).webChromeClient = MyWebChromeClient()
    }

    /**
     * Bridges the page's geolocation requests to the app's runtime location permission.
     */
    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // Without fine location, the app asks for it with code 200 and parks origin and
            // callback until the result; with it, the prompt is granted at once.
            if (ContextCompat.checkSelfPermission(
                    this@MosquesHome,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Request permissions; the callback is answered once the result arrives
                ActivityCompat.requestPermissions(
                    this@MosquesHome,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    200
                )
                // The system delivers the permission result asynchronously, so these fields are
                // set before onRequestPermissionsResult reads them.
                mGeoLocationRequestOrigin = origin
                mGeoLocationCallback = callback

            } else {
                callback!!.invoke(origin, true, true)
            }
        }


    }

}
