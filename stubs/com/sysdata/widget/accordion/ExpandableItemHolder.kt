/*
 * Stand-in for com.sysdata.widget.accordion.ExpandableItemHolder (the FancyAccordionView library,
 * not served here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

/**
 * Pairs an item with its accordion view type. The view type picks the collapsed and expanded
 * factories registered on [FancyAccordionView] under that number.
 */
class ExpandableItemHolder<T : Any>(val item: T, val viewType: Int) {

    /** The id compared with the expanded item id: [Item.getUniqueId] for an [Item]. */
    internal val uniqueId: Long
        get() = ((item as? Item)?.getUniqueId() ?: item.hashCode()).toLong()
}
