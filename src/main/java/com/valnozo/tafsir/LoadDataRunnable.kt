/*
 * When run, calls loadData on the receiver's TafsirHome.
 */
package com.valnozo.tafsir

internal class LoadDataRunnable(private val receiver: DownloadCallbacksReceiver): Runnable{

	override fun run() {
		receiver.home.loadData()
	}
}
