/*
 * Handles the show-tafsir button. With no tafsir chosen it shows a toast; otherwise it hides the
 * browse panel and checks the database one second later.
 */
package com.valnozo.tafsir

import android.os.Handler
import android.view.View
import android.widget.Button

import com.valnozo.R
import com.valnozo.util.Utils

internal class ShowTafsirClickListener(val home: TafsirHome): View.OnClickListener{

	override fun onClick(v: View?) {
		Utils.clickEffect(home.findViewById<Button>(R.id.showTafsir))
		if(home.tafsirId.isEmpty()){
			val str = home.resources.getString(R.string.sel_tafsir)
			home.showShortToast(str)
		} else {
			home.hideBrowsePanel()
			// Handler() binds to this click thread's looper, so checkTafsirDb runs on that thread
			// after 1000 ms.
			Handler().postDelayed(CheckTafsirDbRunnable(this), 1000L)
		}
	}
}
