/*
 * Stand-in for com.sysdata.widget.accordion.FancyAccordionView (the FancyAccordionView library,
 * not served here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical RecyclerView list of items of which at most one is expanded. Each accordion view type
 * has a collapsed and an expanded view holder factory; see [ItemAdapter].
 */
class FancyAccordionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val itemAdapter = ItemAdapter()

    init {
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context)
        }
        adapter = itemAdapter
    }

    /** A null factory registers nothing. */
    fun setCollapsedViewHolderFactory(
        factory: ItemAdapter.ItemViewHolder.Factory?, listener: ItemAdapter.OnItemClickedListener?, viewType: Int
    ) {
        if (factory != null) itemAdapter.setCollapsedViewHolderFactory(factory, listener, viewType)
    }

    /** A null factory registers nothing; items of that view type then stay collapsed. */
    fun setExpandedViewHolderFactory(
        factory: ItemAdapter.ItemViewHolder.Factory?, listener: ItemAdapter.OnItemClickedListener?, viewType: Int
    ) {
        if (factory != null) itemAdapter.setExpandedViewHolderFactory(factory, listener, viewType)
    }

    /** Expands the item whose unique id is [id]; [ItemAdapter.NO_ID] (-1) collapses all. */
    fun setExpandedItemId(id: Long) {
        itemAdapter.setExpandedItemId(id)
    }

    fun setAdapterItems(items: List<ExpandableItemHolder<*>>) {
        itemAdapter.setItems(items)
    }
}
