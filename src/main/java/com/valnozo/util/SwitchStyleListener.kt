/*
 * Restyles a SwitchCompat whenever its checked state changes: it swaps in the active or inactive
 * thumb drawable from Utils and tints the track with the matching colour resource.
 */
package com.valnozo.util

import android.content.Context
import android.graphics.PorterDuff
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.valnozo.R

internal class SwitchStyleListener(private val switchView: SwitchCompat, private val context: Context) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            switchView.thumbDrawable = Utils.getThumbActive(context)
            // SRC_IN keeps the track's shape from its alpha and replaces its colour with the given
            // one.
            switchView.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbActiveTrack), PorterDuff.Mode.SRC_IN)
        } else {
            switchView.thumbDrawable = Utils.getThumbInactive(context)
            switchView.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbNormalTrack), PorterDuff.Mode.SRC_IN)
        }
    }
}
