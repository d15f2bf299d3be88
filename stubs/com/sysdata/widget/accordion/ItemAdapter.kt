/*
 * Stand-in for com.sysdata.widget.accordion.ItemAdapter (the FancyAccordionView library, not served
 * here). Written from what this app's code calls; not the library's own source.
 */
package com.sysdata.widget.accordion

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter of the accordion: one row per [ExpandableItemHolder], at most one of them
 * expanded. The RecyclerView view type of a row is the layout id of the factory that builds it
 * (collapsed or expanded factory of the item's accordion view type), and that layout id is passed
 * to [ItemViewHolder.Factory.createViewHolder] as its viewType.
 */
class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder<*>>() {

    private class Registration(val factory: ItemViewHolder.Factory, val listener: OnItemClickedListener?)

    private val items = ArrayList<ExpandableItemHolder<*>>()
    private val collapsedFactories = HashMap<Int, ItemViewHolder.Factory>()
    private val expandedFactories = HashMap<Int, ItemViewHolder.Factory>()
    private val registrationsByLayout = HashMap<Int, Registration>()

    /** Unique id of the expanded item, or [NO_ID] when all are collapsed. */
    private var expandedItemId: Long = NO_ID

    fun setCollapsedViewHolderFactory(factory: ItemViewHolder.Factory, listener: OnItemClickedListener?, viewType: Int) {
        collapsedFactories[viewType] = factory
        registrationsByLayout[factory.getItemViewLayoutId()] = Registration(factory, listener)
    }

    fun setExpandedViewHolderFactory(factory: ItemViewHolder.Factory, listener: OnItemClickedListener?, viewType: Int) {
        expandedFactories[viewType] = factory
        registrationsByLayout[factory.getItemViewLayoutId()] = Registration(factory, listener)
    }

    fun setItems(newItems: List<ExpandableItemHolder<*>>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setExpandedItemId(id: Long) {
        val old = positionOf(expandedItemId)
        expandedItemId = id
        if (old >= 0) notifyItemChanged(old)
        val now = positionOf(id)
        if (now >= 0) notifyItemChanged(now)
    }

    /** Expands the given item and collapses the one expanded before. */
    fun expand(itemHolder: ExpandableItemHolder<*>) {
        setExpandedItemId(itemHolder.uniqueId)
    }

    /** Collapses the given item if it is the expanded one. */
    fun collapse(itemHolder: ExpandableItemHolder<*>) {
        if (itemHolder.uniqueId == expandedItemId) setExpandedItemId(NO_ID)
    }

    private fun positionOf(id: Long): Int {
        if (id == NO_ID) return -1
        return items.indexOfFirst { it.uniqueId == id }
    }

    private fun factoryFor(itemHolder: ExpandableItemHolder<*>): ItemViewHolder.Factory {
        val expanded = if (itemHolder.uniqueId == expandedItemId) expandedFactories[itemHolder.viewType] else null
        return expanded ?: collapsedFactories[itemHolder.viewType]
            ?: throw IllegalStateException("No view holder factory for view type " + itemHolder.viewType)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = factoryFor(items[position]).getItemViewLayoutId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
        val registration = registrationsByLayout[viewType]
            ?: throw IllegalStateException("No view holder factory for layout $viewType")
        val holder = registration.factory.createViewHolder(parent, viewType)
        holder.accordionAdapter = this
        holder.clickListener = registration.listener
        return holder
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ItemViewHolder<*>, position: Int) {
        (holder as ItemViewHolder<Any>).bindItemView(items[position])
    }

    override fun onViewRecycled(holder: ItemViewHolder<*>) {
        holder.recycleItemView()
    }

    /** Receives clicks on accordion rows, with [ACTION_ID_COLLAPSED_VIEW] or [ACTION_ID_EXPANDED_VIEW]. */
    fun interface OnItemClickedListener {
        fun onItemClicked(viewHolder: ItemViewHolder<*>, actionId: Int)
    }

    /**
     * Base of all accordion row holders; T is what the row is bound to.
     */
    abstract class ItemViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /** What the row was last bound to, null while unbound. */
        var boundItem: T? = null
            private set

        internal var accordionAdapter: ItemAdapter? = null
        internal var clickListener: OnItemClickedListener? = null

        protected abstract fun onBindItemView(itemHolder: T)

        protected abstract fun onRecycleItemView()

        protected abstract fun getViewHolderFactory(): Factory?

        internal fun bindItemView(itemHolder: T) {
            boundItem = itemHolder
            onBindItemView(itemHolder)
        }

        internal fun recycleItemView() {
            onRecycleItemView()
            boundItem = null
        }

        /** Tells the listener registered with this row's factory about a click. */
        protected fun notifyItemClicked(actionId: Int) {
            clickListener?.onItemClicked(this, actionId)
        }

        /** Builds the holders of one row layout. */
        interface Factory {
            fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*>

            fun getItemViewLayoutId(): Int
        }
    }

    companion object {
        const val NO_ID = -1L
        const val ACTION_ID_COLLAPSED_VIEW = 0
        const val ACTION_ID_EXPANDED_VIEW = 1
    }
}
