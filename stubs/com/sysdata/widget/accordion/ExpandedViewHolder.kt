/*
 * Stand-in for com.sysdata.widget.accordion.ExpandedViewHolder (the FancyAccordionView library,
 * not served here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

import android.view.View
import com.valnozo.R

/**
 * Row of the expanded item: a click on the row itself or on its arrow
 * (R.id.accordion_arrow_image_view) collapses it and is reported with
 * [ItemAdapter.ACTION_ID_EXPANDED_VIEW]. Clicks taken by child views stay with them.
 */
abstract class ExpandedViewHolder protected constructor(itemView: View) :
    ItemAdapter.ItemViewHolder<ExpandableItemHolder<*>>(itemView) {

    init {
        val collapse = View.OnClickListener {
            val itemHolder = boundItem
            if (itemHolder != null) {
                accordionAdapter?.collapse(itemHolder)
                notifyItemClicked(ItemAdapter.ACTION_ID_EXPANDED_VIEW)
            }
        }
        itemView.setOnClickListener(collapse)
        itemView.findViewById<View>(R.id.accordion_arrow_image_view)?.setOnClickListener(collapse)
    }
}
