/*
 * Callback that hands a single Android Location to its implementer.
 */
package com.valnozo.interface_

import android.location.Location

interface MyGpsResult {
    fun gpsLocation(location: Location)
}
