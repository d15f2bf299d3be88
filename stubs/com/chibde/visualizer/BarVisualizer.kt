/*
 * Stand-in for com.chibde.visualizer.BarVisualizer (the audio visualizer library, not served here).
 * The real view draws bars from a live android.media.audiofx.Visualizer capture; this renderer
 * stand-in keeps the colour, density and audio session it is given and draws nothing. Written from
 * what this app calls; not the library's source. (com.chibde.R is generated separately.)
 */
package com.chibde.visualizer

import android.content.Context
import android.util.AttributeSet
import android.view.View

class BarVisualizer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Bar colour. */
    private var color = 0

    /** Number of bars across the view. */
    private var density = 0f

    /** Audio session of the player being shown, 0 when none. */
    private var audioSessionId = 0

    fun setColor(color: Int) {
        this.color = color
    }

    fun setDensity(density: Float) {
        this.density = density
    }

    fun setPlayer(audioSessionId: Int) {
        this.audioSessionId = audioSessionId
    }
}
