/*
 * When run, calls checkTafsirDb on the listener's TafsirHome.
 */
package com.valnozo.tafsir

internal class CheckTafsirDbRunnable(private val listener: ShowTafsirClickListener):Runnable{

	override fun run() {
		listener.home.checkTafsirDb()
	}
}
