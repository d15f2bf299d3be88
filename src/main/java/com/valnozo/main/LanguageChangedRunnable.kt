/*
 * When run, sends a broadcast Intent with action "LanguageChanged" through the given MainActivity.
 */
package com.valnozo.main

import android.content.Intent

class LanguageChangedRunnable(private val context: MainActivity) : Runnable {
    override fun run() {
        context.sendBroadcast(Intent("LanguageChanged"))
    }
}
