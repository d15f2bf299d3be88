/*
 * Stand-in for com.sysdata.widget.accordion.utils.ThemeUtils (the FancyAccordionView library, not
 * served here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion.utils

import android.content.Context
import android.graphics.drawable.Drawable

object ThemeUtils {

    /** The drawable the context's theme gives for the attribute [attr], or null if none. */
    @JvmStatic
    fun resolveDrawable(context: Context, attr: Int): Drawable? {
        val typedArray = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return typedArray.getDrawable(0)
        } finally {
            typedArray.recycle()
        }
    }
}
