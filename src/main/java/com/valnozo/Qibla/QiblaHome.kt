/*
 * Shows the Qibla from the stored location: the great-circle bearing (degrees clockwise from true
 * north) and the distance to the Kaaba, and a needle that Compass turns so it keeps pointing at
 * the Kaaba while the phone is held flat.
 */
package com.valnozo.Qibla

import android.hardware.GeomagneticField
import android.hardware.SensorEvent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LocationUtil
import com.valnozo.util.Utils
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class QiblaHome : BaseActivity(), Compass.CompassListener {
    private var compass: Compass? = null
    private var qiblaBearing = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_qibla_home)

        themeSettings()

        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.menu))
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.back))
            finish()
        }

        compass = Compass(this)
        compass!!.setListener(this)
        showQibla()
    }

    private fun themeSettings() {
        Utils.setTintColor(this, findViewById(R.id.menu))
        Utils.setTintColor(this, findViewById(R.id.back))
        findViewById<LinearLayout>(R.id.qiblaBlock).background = Utils.getHomeBlockDrawable(this)
    }

    /**
     * Fills in the texts from the stored location. The compass is told the magnetic declination
     * there, so the azimuths it reports are true headings, as the bearing is.
     */
    private fun showQibla() {
        val lat = SettingsStore.getCurrentLocationLatitude(this)
        val lng = SettingsStore.getCurrentLocationLongitude(this)

        qiblaBearing = getQiblaBearing(lat, lng)
        val distance = LocationUtil.getDistanceFromLatLonInKm(lat, lng, KAABA_LAT, KAABA_LNG)

        val declination = GeomagneticField(lat.toFloat(), lng.toFloat(), 0f, System.currentTimeMillis()).declination
        compass!!.setAzimuthFix(declination)

        val location = findViewById<TextView>(R.id.qiblaLocation)
        val locationName = SettingsStore.getCurrentLocation(this)
        if (locationName.isEmpty()) {
            location.visibility = View.GONE
        } else {
            location.text = locationName
        }

        findViewById<TextView>(R.id.qiblaDirection).text = getString(
            R.string.qibla_direction, Utils.getLocaleString(this, qiblaBearing.roundToInt().toString())
        )
        findViewById<TextView>(R.id.qiblaDistance).text = getString(
            R.string.qibla_distance, Utils.getLocaleString(this, distance.toString())
        )

        // Until the first heading arrives the needle is drawn as if the top of the phone pointed
        // north.
        findViewById<ImageView>(R.id.qiblaNeedle).rotation = qiblaBearing
    }

    override fun onResume() {
        super.onResume()
        compass?.start()
    }

    override fun onPause() {
        compass?.stop()
        super.onPause()
    }

    /**
     * The needle is turned by the bearing less the heading, so it points at the Kaaba whichever
     * way the top of the phone faces.
     */
    override fun onNewAzimuth(azimuth: Float) {
        findViewById<ImageView>(R.id.qiblaNeedle).rotation = (qiblaBearing - azimuth + 360) % 360
    }

    override fun onSensorChanged(event: SensorEvent) {}

    companion object {
        const val KAABA_LAT = 21.4225
        const val KAABA_LNG = 39.8262

        /**
         * Initial great-circle bearing from the point to the Kaaba, in degrees 0..360 clockwise
         * from true north.
         */
        fun getQiblaBearing(lat: Double, lng: Double): Float {
            val phi1 = Math.toRadians(lat)
            val phi2 = Math.toRadians(KAABA_LAT)
            val dLambda = Math.toRadians(KAABA_LNG - lng)
            val y = sin(dLambda) * cos(phi2)
            val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
            val bearing = Math.toDegrees(atan2(y, x))
            return ((bearing + 360) % 360).toFloat()
        }
    }
}
