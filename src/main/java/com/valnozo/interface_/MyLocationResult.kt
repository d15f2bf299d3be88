/*
 * Callback reporting a current Location on success, or a message string on failure.
 */
package com.valnozo.interface_

import android.location.Location

interface MyLocationResult {
    fun currentLocationSuccess(location: Location)
    fun currentLocationFailed(message: String)
}
