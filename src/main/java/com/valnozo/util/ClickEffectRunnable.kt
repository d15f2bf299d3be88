package com.valnozo.util

import android.view.View

/**
 * Restores a view to full opacity once its click effect is over.
 */
internal class ClickEffectRunnable(private val view: View) : Runnable {

    /**
     * Restores full opacity after the click effect.
     */
    override fun run() {
        view.alpha = 1f
    }
}
