/*
 * Tests that QiblaHome shows the bearing and distance from a stored place to the Kaaba, and turns
 * its needle to follow the phone's heading. Fake accelerometer and magnetic sensors are added
 * before the activity starts, and readings are pushed to its listeners. The expected needle angle
 * allows for the magnetic declination at Cairo.
 */
package com.valnozo.Qibla

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.storeCairo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AppTestRunner::class)
class QiblaHomeTest {

    /**
     * Reads the first run of digits in the text and throws if there is none, so a label with units
     * gives its number.
     */
    private fun number(text: CharSequence) = Regex("\\d+").find(text)!!.value.toInt()

    @Test
    fun bearingDistanceAndNeedleFollowTheHeading() {
        val app = RuntimeEnvironment.getApplication()
        storeCairo(app)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        shadowOf(sm).addSensor(gravity)
        // The sensors are added before the activity is built, so it finds both when it looks them
        // up.
        shadowOf(sm).addSensor(magnetic)

        val activity = Robolectric.buildActivity(QiblaHome::class.java).setup().get()
        // Cairo -> Kaaba: about 136 degrees, about 1280 km.
        val bearing = number(activity.findViewById<TextView>(R.id.qiblaDirection).text)
        assertEquals(136, bearing)
        assertEquals(1280.0, number(activity.findViewById<TextView>(R.id.qiblaDistance).text).toDouble(), 15.0)
        assertEquals("Cairo", activity.findViewById<TextView>(R.id.qiblaLocation).text.toString())
        val needle = activity.findViewById<ImageView>(R.id.qiblaNeedle)

        // Phone flat; magnetic north along its top, then along its left side (top facing east).
        fun hold(mx: Float, my: Float): Float {
            repeat(300) {
                shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, 0f, 9.81f)).setTimestamp(1).build())
                shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(floatArrayOf(mx, my, -40f)).setTimestamp(1).build())
            }
            return needle.rotation
        }
        // The declination at Cairo's coordinates, at the current time, is what separates magnetic
        // north from true north.
        val declination = GeomagneticField(30.0444f, 31.2357f, 0f, System.currentTimeMillis()).declination
        val northUp = hold(0f, 20f)
        // With magnetic north up, the needle should sit at the bearing minus the declination, kept
        // within 0 to 360.
        assertEquals(((bearing - declination + 360) % 360).toDouble(), northUp.toDouble(), 1.0)
        val eastUp = hold(-20f, 0f)
        // Turning the top of the phone from north to east must turn the needle 90 degrees the
        // other way.
        assertEquals(90.0, ((northUp - eastUp + 360) % 360).toDouble(), 1.0)

    }

    @Test
    fun noStoredPlaceNameHidesTheLabelAndUsesTheStoredPoint() {
        val app = RuntimeEnvironment.getApplication()
        SettingsStore.setCurrentLocationCoordinates(app, "51.5074,-0.1278,0")
        // An empty place name hides the label, but the stored coordinates still drive the results.
        SettingsStore.setCurrentLocation(app, "")
        val activity = Robolectric.buildActivity(QiblaHome::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.qiblaLocation).visibility)
        // London -> Kaaba: about 119 degrees, about 4790 km.
        assertEquals(119, number(activity.findViewById<TextView>(R.id.qiblaDirection).text))
        assertEquals(4790.0, number(activity.findViewById<TextView>(R.id.qiblaDistance).text).toDouble(), 30.0)
    }
}
