/*
 * Binds a collapsed accordion row by writing the SampleItem title into its text view and tinting
 * the arrow icon. The constructor is private, so holders are made only through the nested Factory.
 * The Factory inflates whatever layout id arrives as viewType and wraps the result. It separately
 * reports the layout id it was built with through getItemViewLayoutId.
 */
package com.valnozo.Azan.accordion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valnozo.R
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

/**
 * The sample implementation of [com.sysdata.widget.accordion.CollapsedViewHolder].
 */
class CollapsedViewHolder private constructor(itemView: View) : com.sysdata.widget.accordion.CollapsedViewHolder(
        itemView
) {
    
    private val mTitleTextView: TextView =
            itemView.findViewById(R.id.sample_layout_collapsed_title)
    /**
     * This lookup relies on the layout containing an ArrowImageView, which gives itself this id.
     */
    val arrowImage: ImageView =
        itemView.findViewById<ImageView>(R.id.accordion_arrow_image_view)
    override
    /**
     * Returns null, so the holder offers no factory of its own; instances come from the nested
     * Factory.
     */
    fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }
    
    override
    fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        // The cast assumes every item bound here is a SampleItem; any other item type throws
        // ClassCastException.
        mTitleTextView.text = (itemHolder.item as SampleItem).title
        val context = arrowImage.context
        Utils.setIconColor(
            context,
            arrowImage
        )
    }
    
    override
    fun onRecycleItemView() {
    
    }
    
    class Factory(
            private val mItemViewLayoutId: Int
    ) : ItemAdapter.ItemViewHolder.Factory {
        
        override
        fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            // With attachToRoot set to false, the view takes the parent's layout params but is not
            // added to the parent here.
            val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return CollapsedViewHolder(itemView)
        }
        
        override
        fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }
        
        companion object {
            
            /**
             * A plain alias for the constructor.
             */
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }
    }
}
