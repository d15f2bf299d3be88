/*
 * Shows the Hijri calendar offset as an accordion row with a seek bar, and writes each change
 * straight to SettingsStore. The bar's position is the offset plus 3, so the labelled span -3 to 3
 * maps to progress 0 to 6. Every progress change stores the new offset and updates the label, but
 * alarms are rescheduled only when the user lifts the finger. The nested Factory builds these
 * holders for the accordion adapter.
 */
package com.valnozo.Azan.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

class HijriCalOffset(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    private val hijriOffset: TextView = itemView.findViewById(R.id.hijri_offset)
    private val hijriLeft: TextView = itemView.findViewById(R.id.hijir_left)
    private val hijriRight: TextView = itemView.findViewById(R.id.hijri_right)
    private val hijriSeekbar: SeekBar = itemView.findViewById(R.id.hijri_seekbar)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val item = itemHolder.item as SampleItem
        mTitleTextView.text = item.title
        Utils.setIconColor(arrowImage.context, arrowImage)
        hijriSeekbar.thumb = Utils.getThumb(arrowImage.context)

        mTitleTextView.context.also { context ->
            hijriOffset.text = Utils.getLocaleString(context, SettingsStore.getHijriCalOffset(context))
            hijriLeft.text = Utils.getLocaleString(context, "-3")
            hijriRight.text = Utils.getLocaleString(context, "3")
            // seek bar progress is the stored offset shifted up by 3
            hijriSeekbar.progress = SettingsStore.getHijriCalOffset(context).toInt() + 3

            // Progress 5 gives an offset of 2, which is stored as the string "2". The listener
            // does not check fromUser, so progress set from code is saved as well as changes made
            // by the user.
            hijriSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val p = progress - 3
                    LogUtil.loge("p: $p")
                    hijriOffset.text = Utils.getLocaleString(context, p.toString())
                    SettingsStore.setHijriCalOffset(context, p.toString())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Alarms are rebuilt once when the drag ends, not on every value that
                    // onProgressChanged writes during the drag.
                    AzanUtils.setAlarms(context)
                }
            })
        }
    }

    override fun onRecycleItemView() {
    }

    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? = null

    class Factory(private val mItemViewLayoutId: Int) : ItemAdapter.ItemViewHolder.Factory {
        /**
         * Inflates the layout id that arrives as viewType, not mItemViewLayoutId;
         * mItemViewLayoutId is only reported through getItemViewLayoutId.
         */
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(viewType, parent, false)
            return HijriCalOffset(view)
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            fun create(itemViewLayoutId: Int): HijriCalOffset.Factory {
                return HijriCalOffset.Factory(itemViewLayoutId)
            }
        }
    }
}
