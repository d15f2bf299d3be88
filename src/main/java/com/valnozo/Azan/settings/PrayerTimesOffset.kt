/*
 * An expandable accordion row for adjusting per-prayer time offsets: a row of five segmented
 * buttons picks the prayer, and a seek bar edits that prayer's stored offset. onBindItemView wires
 * the buttons and the seek bar together through the shared field selected. A button click records
 * its index, restyles the row and loads that prayer's stored offset into the label and the seek
 * bar. The seek bar listener then writes each change back to whichever prayer selected names.
 * Releasing the thumb reschedules alarms, so the stored values are complete before alarms are
 * rebuilt.
 */
package com.valnozo.Azan.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.settings.SettingsStore.getAsrOffset
import com.valnozo.settings.SettingsStore.getDhurOffset
import com.valnozo.settings.SettingsStore.getFajrOffset
import com.valnozo.settings.SettingsStore.getIshaOffset
import com.valnozo.settings.SettingsStore.getMagribOffset
import com.valnozo.settings.SettingsStore.setAsrOffset
import com.valnozo.settings.SettingsStore.setDhurOffset
import com.valnozo.settings.SettingsStore.setFajrOffset
import com.valnozo.settings.SettingsStore.setIshaOffset
import com.valnozo.settings.SettingsStore.setMagribOffset
import com.valnozo.util.AzanUtils.setAlarms
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.valnozo.util.Utils.getCenterButtonEmpty
import com.valnozo.util.Utils.getCenterButtonFill
import com.valnozo.util.Utils.getLeftButtonEmpty
import com.valnozo.util.Utils.getLeftButtonFill
import com.valnozo.util.Utils.getLocaleString
import com.valnozo.util.Utils.getRightButtonEmpty
import com.valnozo.util.Utils.getRightButtonFill
import com.valnozo.util.Utils.isRTL
import com.valnozo.util.Utils.setEmptyButtonTextColor
import com.valnozo.util.Utils.setFillButtonTextColor
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

class PrayerTimesOffset(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    private val prayerOffset: TextView = itemView.findViewById(R.id.prayer_offset)
    private val prayerLeft: TextView = itemView.findViewById(R.id.prayer_left)
    private val prayerRight: TextView = itemView.findViewById(R.id.prayer_right)
    private val seekbar: SeekBar = itemView.findViewById(R.id.prayer_seekbar)
    private val fajr: Button = itemView.findViewById(R.id.prayeroffset_fajr)
    private val dhur: Button = itemView.findViewById(R.id.prayeroffset_dhur)
    private val asr: Button = itemView.findViewById(R.id.prayeroffset_asr)
    private val magrib: Button = itemView.findViewById(R.id.prayeroffset_magrib)
    private val isha: Button = itemView.findViewById(R.id.prayeroffset_isha)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    /**
     * Index of the prayer being edited: 0 fajr, 1 dhur, 2 asr, 3 magrib, 4 isha. The seek bar
     * listener stores nothing when the value is outside 0..4.
     */
    var selected: Int = 0

    override fun onRecycleItemView() {

    }


    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val context = mTitleTextView.context
        val  item = (itemHolder.item as SampleItem)
        mTitleTextView.text = item.title
        Utils.setIconColor(arrowImage.context, arrowImage)

        seekbar.thumb = Utils.getThumb(arrowImage.context)
        prayerLeft.text = Utils.getLocaleString(context,"-60")
        prayerRight.text = Utils.getLocaleString(context,"60")

        // Each bind resets the editor to fajr, whatever button was chosen before the view was
        // bound again.
        selected = 0
        unselectAll()
        setSelectedStart()
        // The label shows the stored string as it is, while the seek bar parses it with toInt. For
        // example, a stored "-15" shows "-15" (localised) and puts the thumb at progress 45.
        prayerOffset.text =
            getLocaleString(context, getFajrOffset(context))
        // Seekbar progress 0..120 maps to an offset of -60..60 minutes
        seekbar.progress = getFajrOffset(context).toInt() + 60

        // Each button handler sets selected before moving the seek bar. Any onProgressChanged this
        // triggers then writes the new prayer's own value back to that prayer. If the order were
        // reversed, the previously selected prayer would receive this prayer's offset.
        fajr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selected = 0
                unselectAll()
                setSelectedStart()
                LogUtil.loge("fajrOffset: " + getFajrOffset(context))
                prayerOffset.text = getLocaleString(context,
                    getFajrOffset(context)
                )
                seekbar.progress = getFajrOffset(context).toInt() + 60

            }
        })

        dhur.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selected = 1
                unselectAll()
                setSelectedCenter(dhur)
                prayerOffset.text = getLocaleString(context,
                    getDhurOffset(context)
                )
                seekbar.progress = getDhurOffset(context).toInt() + 60

            }
        })

        asr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selected = 2
                unselectAll()
                setSelectedCenter(asr)
                prayerOffset.text = getLocaleString(context,getAsrOffset(context)
                )
                seekbar.progress = getAsrOffset(context).toInt() + 60
            }
        })

        magrib.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selected = 3
                unselectAll()
                setSelectedCenter(magrib)
                prayerOffset.text = getLocaleString(context,getMagribOffset(context)
                )
                seekbar.progress = getMagribOffset(context).toInt() + 60
            }
        })

        isha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selected = 4
                unselectAll()
                setSelectedEnd()
                prayerOffset.text = getLocaleString(context,getIshaOffset(context)
                )
                seekbar.progress = getIshaOffset(context).toInt() + 60
            }
        })

        // The listener is attached after the initial progress is set, so the first bind writes
        // nothing. On a later bind, the listener from the earlier bind is still attached when
        // progress is reset.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reverses the +60 mapping, so progress 75 gives offset 15. The offset is stored
                // as a string. This runs for programmatic changes too, because fromUser is not
                // checked.
                val offset = progress - 60
                prayerOffset.text = getLocaleString(context,offset.toString())
                if (selected == 0) {
                    setFajrOffset(context, offset.toString())
                    LogUtil.loge("fajrOffset: " + getFajrOffset(context))
                } else if (selected == 1) {
                    setDhurOffset(context, offset.toString())
                } else if (selected == 2) {
                    setAsrOffset(context, offset.toString())
                } else if (selected == 3) {
                    setMagribOffset(context, offset.toString())
                } else if (selected == 4) {
                    setIshaOffset(context, offset.toString())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Alarms are rebuilt once, when the drag ends, rather than on every step. Button
            // clicks and programmatic progress changes do not reschedule alarms.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setAlarms(context)
            }
        })

    }

    /**
     * No factory is supplied from the holder itself; instances come from the nested Factory class.
     */
    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }

    /**
     * Resets all five buttons to the unfilled style, and the callers then fill exactly one. The
     * end buttons swap drawables under RTL: fajr gets the left-shaped drawable in LTR and the
     * right-shaped one in RTL, and isha the reverse. This keeps each end shape on its outer edge.
     */
    fun unselectAll() {
        val context = fajr.context
        if (!isRTL(context)) {
            fajr.background=getLeftButtonEmpty(context)
        } else {
            fajr.background=getRightButtonEmpty(context)
        }

        dhur.background=getCenterButtonEmpty(context)
        asr.background=getCenterButtonEmpty(context)
        magrib.background=getCenterButtonEmpty(context)

        if (!isRTL(context)) {
            isha.background=getRightButtonEmpty(context)
        } else {
            isha.background=getLeftButtonEmpty(context)
        }
        setEmptyButtonTextColor(context, fajr)
        setEmptyButtonTextColor(context, dhur)
        setEmptyButtonTextColor(context, asr)
        setEmptyButtonTextColor(context, magrib)
        setEmptyButtonTextColor(context, isha)
    }

    /**
     * Fills only fajr, and relies on unselectAll having emptied the other buttons just before.
     */
    fun setSelectedStart() {
        val context = fajr.context
        if (!isRTL(context)) {
            fajr.background=getLeftButtonFill(context)
        } else {
            fajr.background=getRightButtonFill(context)
        }
        setFillButtonTextColor(context, fajr)
    }

    /**
     * Middle buttons share one centre drawable, so they need no RTL check.
     */
    fun setSelectedCenter(button: Button) {
        val context = button.context
        button.background=getCenterButtonFill(context)
        setFillButtonTextColor(context, button)
    }

    /**
     * Mirrors setSelectedStart for isha, using the opposite end drawable in each layout direction.
     */
    fun setSelectedEnd() {
        val context = isha.context
        if (!isRTL(context)) {
            isha.background=getRightButtonFill(context)
        } else {
            isha.background=getLeftButtonFill(context)
        }
        setFillButtonTextColor(context, isha)
    }


    /**
     * Creates PrayerTimesOffset holders for the accordion adapter. createViewHolder inflates the
     * layout named by viewType, and the stored mItemViewLayoutId is only reported through
     * getItemViewLayoutId.
     */
    class Factory(private val mItemViewLayoutId: Int) : ItemAdapter.ItemViewHolder.Factory {
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            // attachToRoot is false, so the parent ViewGroup is used only for layout parameters,
            // and the adapter adds the view itself.
            val view =
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return PrayerTimesOffset(view)
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            /**
             * A plain wrapper around the constructor, with no caching: each call returns a new
             * Factory.
             */
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }
    }
}
