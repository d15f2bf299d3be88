/*
 * A borderless, tappable image view for the accordion arrow, which always sets its own id to the
 * shared arrow id. It shows a caret pointing up or down, chosen from a boolean read from its XML
 * attributes once, during construction.
 */
package com.valnozo.Azan.accordion

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.valnozo.R
import com.sysdata.widget.accordion.utils.ThemeUtils

/**
 * The [ImageView] of the accordion arrow icon.
 */
class ArrowImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    
    init {
        // Every overload generated by @JvmOverloads passes through this block, so this setup runs
        // however the view is created.
        init(context, attrs)
    }
    
    private fun init(context: Context, attrs: AttributeSet?) {
        // CollapsedViewHolder finds the arrow by this same id, so a layout needs no id of its own
        // on the view.
        id = R.id.accordion_arrow_image_view
        setScaleType(ScaleType.CENTER)
        setBackgroundDrawable(
                ThemeUtils.resolveDrawable(context, R.attr.selectableItemBackgroundBorderless))
        // When the view is built in code, attrs is null, so the arrow starts collapsed and shows
        // the down caret.
        var expanded = false
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.ArrowImageView, 0, 0
            )
            // First attribute of the ArrowImageView styleable: whether it starts expanded
            expanded = typedArray.getBoolean(0, false)
            // Recycling returns the TypedArray, so it must not be read after this call.
            typedArray.recycle()
        }
        setImageResource(
                if (expanded) R.drawable.ic_caret_up else R.drawable.ic_caret_down
        )
    }
}
