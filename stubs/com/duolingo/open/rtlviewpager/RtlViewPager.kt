/*
 * Stand-in for com.duolingo.open.rtlviewpager.RtlViewPager (rtl-viewpager, not served here): an
 * androidx ViewPager that mirrors the page order when its layout direction is right-to-left.
 * Written from what this app calls; not the library's source.
 */
package com.duolingo.open.rtlviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * In right-to-left layout the pages are shown in reverse, so page 0 is the rightmost and swiping
 * right goes forward. [getCurrentItem] and [setCurrentItem] always speak in the adapter's own
 * positions.
 */
class RtlViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * In this stub, getAdapter is not overridden, so it returns this wrapper rather than the
     * adapter that was passed in, and page change listeners get the pager's own positions, which
     * are reversed in right-to-left layout. The library's RtlViewPager instead returns the
     * original adapter and converts positions for its page change listeners.
     */
    private var wrapper: MirroringAdapter? = null

    /** True while ViewPager's own key and accessibility paging runs: it passes pager positions. */
    private var pagerPositions = false

    private val isRtl: Boolean
        get() = layoutDirection == View.LAYOUT_DIRECTION_RTL

    override fun setAdapter(adapter: PagerAdapter?) {
        wrapper?.detach()
        if (adapter == null) {
            wrapper = null
            super.setAdapter(null)
            return
        }
        val mirroring = MirroringAdapter(adapter, isRtl)
        wrapper = mirroring
        super.setAdapter(mirroring)
        super.setCurrentItem(mirroring.toPager(0), false)
    }

    override fun getCurrentItem(): Int {
        val mirroring = wrapper ?: return super.getCurrentItem()
        return mirroring.toAdapter(super.getCurrentItem())
    }

    override fun setCurrentItem(item: Int) {
        setCurrentItem(item, true)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        val mirroring = wrapper
        val position = if (mirroring == null || pagerPositions) item else mirroring.toPager(item)
        super.setCurrentItem(position, smoothScroll)
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean = withPagerPositions { super.executeKeyEvent(event) }

    override fun arrowScroll(direction: Int): Boolean = withPagerPositions { super.arrowScroll(direction) }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        withPagerPositions { super.performAccessibilityAction(action, arguments) }

    private fun withPagerPositions(block: () -> Boolean): Boolean {
        val before = pagerPositions
        pagerPositions = true
        try {
            return block()
        } finally {
            pagerPositions = before
        }
    }

    /** When the resolved direction changes, the pages are re-laid in the new order, keeping the page shown. */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        val mirroring = wrapper ?: return
        if (mirroring.mirrored == isRtl) return
        val item = currentItem
        mirroring.detach()
        val replacement = MirroringAdapter(mirroring.delegate, isRtl)
        wrapper = replacement
        super.setAdapter(replacement)
        super.setCurrentItem(replacement.toPager(item), false)
    }

    /** Shows [delegate]'s pages, in reverse when [mirrored]. */
    private class MirroringAdapter(val delegate: PagerAdapter, val mirrored: Boolean) : PagerAdapter() {

        private val observer = object : DataSetObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        }

        init {
            delegate.registerDataSetObserver(observer)
        }

        fun detach() {
            delegate.unregisterDataSetObserver(observer)
        }

        fun toPager(position: Int): Int = if (mirrored) count - 1 - position else position

        fun toAdapter(position: Int): Int = if (mirrored) count - 1 - position else position

        override fun getCount(): Int = delegate.count

        override fun isViewFromObject(view: View, item: Any): Boolean = delegate.isViewFromObject(view, item)

        override fun startUpdate(container: ViewGroup) = delegate.startUpdate(container)

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            delegate.instantiateItem(container, toAdapter(position))

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
            delegate.destroyItem(container, toAdapter(position), item)

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) =
            delegate.setPrimaryItem(container, toAdapter(position), item)

        override fun finishUpdate(container: ViewGroup) = delegate.finishUpdate(container)

        override fun getItemPosition(item: Any): Int {
            val position = delegate.getItemPosition(item)
            return if (position >= 0) toPager(position) else position
        }

        override fun getPageTitle(position: Int): CharSequence? = delegate.getPageTitle(toAdapter(position))

        override fun getPageWidth(position: Int): Float = delegate.getPageWidth(toAdapter(position))

        override fun saveState(): Parcelable? = delegate.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = delegate.restoreState(state, loader)
    }
}
