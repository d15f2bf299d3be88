/*
 * Turns accelerometer and magnetometer events into a compass heading in degrees for a
 * CompassListener. The constructor looks up both default sensors, start registers this object for
 * whichever were found, and stop unregisters it from all of them. Each event is first handed raw
 * to the listener, then blended into a smoothed gravity or magnetic vector. The two vectors give a
 * rotation matrix whose azimuth is offset by azimuthFix, wrapped into degrees and sent to
 * onNewAzimuth. Events that arrive before setListener is called are still processed but reach no
 * one.
 */
package com.valnozo.Qibla

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.valnozo.util.LogUtil

class Compass(context: Context) : SensorEventListener {
    private var sensorManager: SensorManager
    /**
     * The smoothed gravity and magnetic vectors start at zero and carry over between events, so
     * each reading only nudges them.
     */
    private val mGravity = FloatArray(3)
    private val mGeomagnetic = FloatArray(3)
    /**
     * These nine-element buffers are allocated once and refilled by
     * SensorManager.getRotationMatrix on every event.
     */
    private val R = FloatArray(9)
    private val I = FloatArray(9)

    private var azimuth = 0f
    /**
     * This offset in degrees is added to every azimuth; resetAzimuthFix sets it back to 0.
     */
    private var azimuthFix = 0f

    private var gSensor: Sensor? = null
    private var mSensor: Sensor? = null

    private var listener: CompassListener? = null

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        } else {
            LogUtil.loge("TYPE_ACCELEROMETER null")
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        } else {
            LogUtil.loge("TYPE_MAGNETIC_FIELD null")
        }
    }

    fun start() {
        // A missing sensor is skipped, and its smoothed vector then stays at zero.
        gSensor?.also { gravity ->
            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME)
        }
        mSensor?.also { magnetic ->
            sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    fun setAzimuthFix(fix: Float) {
        azimuthFix = fix
    }

    fun resetAzimuthFix() {
        setAzimuthFix(0f)
    }

    fun setListener(l: CompassListener) {
        listener = l
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each new value keeps 97% of the old one, e.g. an old 0 and a reading of 9.8 give 0.97*0
        // + 0.03*9.8 = 0.294.
        val alpha = 0.97.toFloat()
        listener?.onSensorChanged(event)
        // The lock covers the shared vectors, matrices and azimuth while they are updated and
        // read.
        synchronized(this) {
            // low-pass filter the raw sensor readings
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0]
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1]
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2]
            }
            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0]
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1]
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2]
            }
            // getRotationMatrix returns false when the vectors cannot give a rotation, for example
            // while gravity is still near zero after start; no azimuth is sent then.
            val success: Boolean =
                    SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)
            if (success) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(R, orientation)
                // orientation[0] is in radians from -π to π, so this value runs from -180 to 180.
                azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // Adding 360 before taking % keeps the result between 0 and 360 for any fix of
                // -180 or more, e.g. -90 with a fix of 10 gives 280.
                azimuth = (azimuth + azimuthFix + 360) % 360
                listener?.onNewAzimuth(azimuth)
            }
        }
    }

    override fun onAccuracyChanged(
            sensor: Sensor,
            accuracy: Int
    ) {
    }

    /**
     * Receives both the raw sensor events and each computed azimuth.
     */
    interface CompassListener {
        fun onNewAzimuth(azimuth: Float)
        fun onSensorChanged(event: SensorEvent)
    }

    companion object {
        private const val TAG = "Compass"
    }
}
