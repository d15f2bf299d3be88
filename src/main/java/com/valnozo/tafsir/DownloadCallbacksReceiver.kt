/*
 * Tracks a tafsir database download through broadcasts: the "from" extra names the event, and the
 * "url" extra must equal the URL built from home.tafsirId. Progress fills the bar and texts;
 * success records Constants.tafsir_db_version for that tafsir, then runs LoadDataRunnable after
 * 500 ms.
 */
package com.valnozo.tafsir

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView

import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

/**
 * Updates the download dialog from broadcasts; unregisters itself on success, error or cancel.
 */
internal class DownloadCallbacksReceiver(val home: TafsirHome, private val downloadProgress: ProgressBar, private val percentage: TextView, private val timeLeft: TextView, private val popup: Dialog): BroadcastReceiver(){

	override fun onReceive(context: Context, intent: Intent) {

		val from = intent.getStringExtra("from")
		val url = intent.getStringExtra("url")

		val tafsirDbUrl = Utils.getTafsirDbUrl(home.tafsirId)
		// Broadcasts for any other URL, such as another tafsir's download, fall through and change
		// nothing.
		if (url == tafsirDbUrl) {

			if(from == "downloadProgress") {

				val progress = intent.getStringExtra("progress")
				val timeLeftStr = intent.getStringExtra("timeLeft")

				// The progress extra is a whole number as text, e.g. "42" sets the bar to 42 and
				// the label to "42%".
				downloadProgress.progress = Integer.parseInt(progress)

				percentage.text = """$progress%"""

				if(timeLeftStr.isEmpty()){
					timeLeft.text = home.resources.getString(R.string.loading)
				}else{
					timeLeft.text = timeLeftStr
				}

			}else if(from == "downloadSuccess") {

				home.unregisterReceiver(this)
				SettingsStore.setTafsirDbVersion(home, home.tafsirId, Constants.tafsir_db_version)
				popup.dismiss()
				Handler().postDelayed(LoadDataRunnable(this), 500L)
			}else if(from == "downloadError") {

				val error = intent.getStringExtra("error")
				LogUtil.loge("error: $error")

				home.unregisterReceiver(this)
				popup.dismiss()
				home.showShortToast("Error: $error")
			}else if(from == "onCancelled") {

				// A cancel only unregisters the receiver and leaves the dialog as it is.
				home.unregisterReceiver(this)
			}

		}
	}
}
