/*
 * Stand-in for top.defaults.drawabletoolbox.DrawableBuilder (drawable-toolbox, not served here): it
 * builds the GradientDrawable that the builder calls describe. Written from what this app calls;
 * not the library's source.
 */
package top.defaults.drawabletoolbox

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * Describes a shape step by step; [build] makes it. Sizes and radii are in pixels. A gradient
 * (after [gradient]) runs from [startColor] to [endColor] in the direction of [angle], in degrees
 * counter-clockwise from left-to-right, in steps of 45.
 */
class DrawableBuilder {

    private var shape = GradientDrawable.RECTANGLE
    private var width = -1
    private var height = -1
    private var topLeftRadius = 0
    private var topRightRadius = 0
    private var bottomRightRadius = 0
    private var bottomLeftRadius = 0
    private var solidColor: Int? = null
    private var strokeWidth = 0
    private var strokeColor = 0
    private var useGradient = false
    private var gradientType = GradientDrawable.LINEAR_GRADIENT
    private var angle = 0
    private var startColor = 0
    private var endColor = 0

    fun rectangle(): DrawableBuilder = apply { shape = GradientDrawable.RECTANGLE }

    fun width(width: Int): DrawableBuilder = apply { this.width = width }

    fun height(height: Int): DrawableBuilder = apply { this.height = height }

    /** Sets all four corner radii. */
    fun cornerRadius(radius: Int): DrawableBuilder = apply {
        topLeftRadius = radius
        topRightRadius = radius
        bottomRightRadius = radius
        bottomLeftRadius = radius
    }

    fun topLeftRadius(radius: Int): DrawableBuilder = apply { topLeftRadius = radius }

    fun topRightRadius(radius: Int): DrawableBuilder = apply { topRightRadius = radius }

    fun bottomLeftRadius(radius: Int): DrawableBuilder = apply { bottomLeftRadius = radius }

    fun bottomRightRadius(radius: Int): DrawableBuilder = apply { bottomRightRadius = radius }

    fun solidColor(color: Int): DrawableBuilder = apply { solidColor = color }

    fun strokeWidth(width: Int): DrawableBuilder = apply { strokeWidth = width }

    fun strokeColor(color: Int): DrawableBuilder = apply { strokeColor = color }

    /** Fills with the gradient instead of the solid colour. */
    fun gradient(): DrawableBuilder = apply { useGradient = true }

    fun linearGradient(): DrawableBuilder = apply { gradientType = GradientDrawable.LINEAR_GRADIENT }

    fun angle(angle: Int): DrawableBuilder = apply { this.angle = angle }

    fun startColor(color: Int): DrawableBuilder = apply { startColor = color }

    fun endColor(color: Int): DrawableBuilder = apply { endColor = color }

    fun build(): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = shape
        if (width >= 0 || height >= 0) drawable.setSize(width, height)
        val tl = topLeftRadius.toFloat()
        val tr = topRightRadius.toFloat()
        val br = bottomRightRadius.toFloat()
        val bl = bottomLeftRadius.toFloat()
        drawable.cornerRadii = floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
        if (useGradient) {
            drawable.gradientType = gradientType
            drawable.orientation = orientationOf(angle)
            drawable.colors = intArrayOf(startColor, endColor)
        } else {
            solidColor?.let { drawable.setColor(it) }
        }
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor)
        return drawable
    }

    private fun orientationOf(degrees: Int): GradientDrawable.Orientation {
        return when (((degrees % 360) + 360) % 360) {
            45 -> GradientDrawable.Orientation.BL_TR
            90 -> GradientDrawable.Orientation.BOTTOM_TOP
            135 -> GradientDrawable.Orientation.BR_TL
            180 -> GradientDrawable.Orientation.RIGHT_LEFT
            225 -> GradientDrawable.Orientation.TR_BL
            270 -> GradientDrawable.Orientation.TOP_BOTTOM
            315 -> GradientDrawable.Orientation.TL_BR
            else -> GradientDrawable.Orientation.LEFT_RIGHT
        }
    }
}
