package com.valnozo.Azan.accordion

import android.view.View
import com.sysdata.widget.accordion.ExpandedViewHolder

/**
 * Common base of the expanded settings sections in Azan/settings. The library holder collapses
 * the section from its row and arrow; each section binds its own controls in onBindItemView and
 * supplies its own Factory.
 */
abstract class MyExpandedViewHolder(itemView: View) : ExpandedViewHolder(itemView)
