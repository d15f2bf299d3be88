/*
 * Handles a click on the popup's negative button: dismisses the dialog first, then passes that
 * dialog to alert.negative.
 */
package com.valnozo.util

import android.app.Dialog
import android.view.View

internal class AlertNegativeClickListener(private val popup: Dialog,
                                          private val alert: Utils.AlertPopup) : View.OnClickListener {

    override fun onClick(v: View) {
        popup.dismiss()
        alert.negative(popup)
    }
}
