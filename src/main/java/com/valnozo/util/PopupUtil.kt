/*
 * Small dialogs shared by the screens.
 */
package com.valnozo.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

object PopupUtil {

    interface SingleChoicePopup {
        fun selection(which: Int)
    }

    /**
     * Shows the options as a single-choice list under the title, with nothing pre-selected. A tap
     * closes the dialog and hands the tapped index to the callback; dismissing it without a tap
     * calls nothing.
     */
    fun showSingleChoicePopup(context: Context, title: String, options: Array<String>, callback: SingleChoicePopup) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(options, -1) { dialog, which ->
                dialog.dismiss()
                callback.selection(which)
            }
            .show()
    }
}
