/*
 * Stand-in for com.sysdata.widget.accordion.CollapsedViewHolder (the FancyAccordionView library,
 * not served here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

import android.view.View

/**
 * Row of a collapsed item: a click on it expands the item (collapsing the one open before) and is
 * reported with [ItemAdapter.ACTION_ID_COLLAPSED_VIEW].
 */
abstract class CollapsedViewHolder protected constructor(itemView: View) :
    ItemAdapter.ItemViewHolder<ExpandableItemHolder<*>>(itemView) {

    init {
        itemView.setOnClickListener {
            val itemHolder = boundItem
            if (itemHolder != null) {
                accordionAdapter?.expand(itemHolder)
                notifyItemClicked(ItemAdapter.ACTION_ID_COLLAPSED_VIEW)
            }
        }
    }
}
