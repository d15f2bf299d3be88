/*
 * Stand-in for com.sysdata.widget.accordion.Item (the FancyAccordionView library, not served here).
 * Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

/**
 * An entry shown in a [FancyAccordionView]. The unique id decides which entry is the expanded one.
 */
abstract class Item {
    abstract fun getUniqueId(): Int
}
