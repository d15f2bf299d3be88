/*
 * Handles the dialog's cancel text: the text plays the shared click effect first, then the dialog
 * is dismissed.
 */
package com.valnozo.tafsir

import android.app.Dialog
import android.view.View
import android.widget.TextView

import com.valnozo.util.Utils

internal class PopupCancelClickListener(private val cancel: TextView, private val popup: Dialog): View.OnClickListener{

	override fun onClick(v: View?) {
		Utils.clickEffect(cancel)
		popup.dismiss()
	}
}
