/*
 * Callback that hands one Google Places Place object to its implementer.
 */
package com.valnozo.interface_

import com.google.android.libraries.places.api.model.Place

interface SelectionResult {
    fun selectedPlace(place: Place)
}
