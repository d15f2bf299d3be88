/*
 * Dismisses the given dialog when the view it is set on is clicked.
 */
package com.valnozo.tafsir

import android.app.Dialog
import android.view.View

internal class DbPopupBackClickListener(private val popup: Dialog) : View.OnClickListener {

	override fun onClick(v: View?) {
		popup.dismiss()
	}
}
