/*
 * Stand-in for the fused location client (com.google.android.gms.location). Google Play services,
 * the host program the real client talks to, is missing on these machines: this one hands on to
 * android.location.LocationManager (getLastKnownLocation, requestLocationUpdates,
 * removeUpdates). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

/**
 * Location through the device's LocationManager: the GPS and network providers. The caller must
 * hold a location permission; without it the tasks fail with the SecurityException.
 */
class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager =
        (context.applicationContext ?: context).getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest last-known fix of the GPS and network providers; null when there is none. */
    val lastLocation: Task<Location?>
        get() {
            return try {
                var best: Location? = null
                for (provider in providers()) {
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null && (best == null || location.time > best.time)) best = location
                }
                Task.forResult(best)
            } catch (e: Exception) {
                Task.forException(e)
            }
        }

    /** Registers [callback] for fixes of the GPS and network providers, delivered on [looper]. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        return try {
            val providers = providers()
            if (providers.isEmpty()) throw IllegalStateException("No location provider")
            removeListener(callback)
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    callback.onLocationResult(LocationResult(listOf(location)))
                }
            }
            val deliveryLooper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
            for (provider in providers) {
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, deliveryLooper)
            }
            synchronized(listeners) { listeners[callback] = listener }
            Task.forResult(null)
        } catch (e: Exception) {
            Task.forException(e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        removeListener(callback)
        return Task.forResult(null)
    }

    private fun removeListener(callback: LocationCallback) {
        val listener = synchronized(listeners) { listeners.remove(callback) } ?: return
        locationManager.removeUpdates(listener)
    }

    private fun providers(): List<String> {
        val all = locationManager.allProviders
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in all }
    }

    private companion object {
        /** Registrations by callback, shared by all clients as the real service is. */
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
