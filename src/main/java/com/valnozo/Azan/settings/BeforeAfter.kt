/*
 * Shows one expandable accordion row for adjusting, per prayer, two stored alert offsets: the one
 * paired with the before button and the one paired with the after button. Two fields,
 * selectedPrayer and selectedAlert, hold the current choice. Each button click updates one of
 * them, restyles its segmented button group, then reads the matching offset from SettingsStore
 * into the label and the seek bar. Moving the seek bar writes the offset back into the slot those
 * two fields pick, and lifting the finger asks AzanUtils to reschedule alarms. Offsets are kept as
 * strings and mapped to seek bar progress by adding 60.
 */
package com.valnozo.Azan.settings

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
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

/**
 * Holds the views of one expanded row; the two selection fields below are shared by every listener
 * installed in onBindItemView.
 */
class BeforeAfter(itemView: View) : MyExpandedViewHolder(itemView) {
    /**
     * Builds instances of this holder for the accordion adapter; the layout id it keeps is only
     * handed back from getItemViewLayoutId.
     */
    class Factory(private val mItemViewLayoutId: Int) : ItemAdapter.ItemViewHolder.Factory {
        companion object {
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }

        override fun getItemViewLayoutId() : Int{
            return mItemViewLayoutId
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            // Inflates the layout whose id arrives as viewType, with attachToRoot false so the
            // adapter adds the view itself while parent still supplies layout parameters.
            val view = LayoutInflater.from(parent.context).inflate(viewType,parent,false)
            return BeforeAfter(view)
        }
    }

    /**
     * Each lookup is cast without a null check, so the inflated layout must contain every id
     * listed here or construction throws.
     */
    private val mTitleTextView = itemView.findViewById<View>(R.id.sample_layout_expanded_title) as TextView
    private val alertOffset = itemView.findViewById<View>(R.id.prayer_offset) as TextView
    private val seekbar = itemView.findViewById<View>(R.id.prayer_seekbar) as SeekBar
    private val fajr = itemView.findViewById<View>(R.id.prayeroffset_fajr) as Button
    private val dhur = itemView.findViewById<View>(R.id.prayeroffset_dhur) as Button
    private val asr = itemView.findViewById<View>(R.id.prayeroffset_asr) as Button
    private val magrib = itemView.findViewById<View>(R.id.prayeroffset_magrib) as Button
    private val isha = itemView.findViewById<View>(R.id.prayeroffset_isha) as Button
    private val before = itemView.findViewById<View>(R.id.prayeroffset_before) as Button
    private val after = itemView.findViewById<View>(R.id.prayeroffset_after) as Button
    private val prayerLeft = itemView.findViewById<View>(R.id.prayer_left) as TextView
    private val prayerRight = itemView.findViewById<View>(R.id.prayer_right) as TextView

    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)

    /**
     * Yields null; instances of this holder come from the nested Factory instead.
     */
    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }

    /**
     * Index of the chosen prayer button, from fajr (0) at the start position through isha (4) at
     * the end; a value outside 0..4 matches no branch in the before, after and seek bar handlers.
     */
    var selectedPrayer = 0   // 0 = fajr, 1= dhur , 2= asr, 3= magrib, 4= isha
    /**
     * 0 picks the offsets read and written with the getXAlertOffset/setXAlertOffset pair; any
     * other value picks the Offset2 pair, in both the click handlers and the seek bar handler.
     */
    var selectedAlert = 0   // 0= prior, 1 = after


    /**
     * Resets the row to fajr and before on every bind, then installs fresh listeners;
     * setOnClickListener and setOnSeekBarChangeListener replace whatever an earlier bind attached.
     */
    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        mTitleTextView.text = (itemHolder.item as SampleItem).title

        val context = arrowImage.context
        Utils.setIconColor(context, arrowImage)

        seekbar.thumb = Utils.getThumb(context)

        val context2 = mTitleTextView.context
        // These labels mark the ends of the offset range; through the +60 shift used below,
        // progress 0 corresponds to -60.
        prayerLeft.text = Utils.getLocaleString(context2, "-60")
        prayerRight.text = Utils.getLocaleString(context2, "60")

        // The selection is reset before the seek bar moves so that, on a rebind, the listener left
        // from the previous bind writes the progress change into fajr's first slot, the same slot
        // the value was just read from.
        selectedPrayer = 0
        selectedAlert = 0
        unselectAll()
        unselectBeforeAfter()
        setSelectedStart()
        setSelectedBefore()
        alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getFajrAlertOffset(context2))
        // Progress is the offset plus 60: a stored "-15" gives progress 45 and a stored "20" gives
        // 80. A stored string that is not an integer makes parseInt throw NumberFormatException.
        seekbar.progress = Integer.parseInt(SettingsStore.getFajrAlertOffset(context2)) + 60

        // Each prayer handler sets selectedPrayer before touching the seek bar, because the
        // progress assignment fires onProgressChanged, which uses selectedPrayer to decide where
        // to save.
        fajr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedPrayer = 0
                unselectAll()
                setSelectedStart()

                // Switching prayer keeps the current before/after choice and loads that prayer's
                // value for it.
                if (selectedAlert == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getFajrAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getFajrAlertOffset(context2)) + 60
                }
                else{
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getFajrAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getFajrAlertOffset2(context2)) + 60
                }
            }
        })

        // The three middle buttons share setSelectedCenter; only fajr and isha need the
        // direction-dependent start and end shapes.
        dhur.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedPrayer = 1
                unselectAll()
                setSelectedCenter(dhur)

                if (selectedAlert == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getDhurAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getDhurAlertOffset(context2)) + 60
                }
                else{
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getDhurAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getDhurAlertOffset2(context2)) + 60
                }
            }
        })

        asr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedPrayer = 2
                unselectAll()
                setSelectedCenter(asr)

                if (selectedAlert == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getAsrAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getAsrAlertOffset(context2)) + 60
                }
                else{
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getAsrAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getAsrAlertOffset2(context2)) + 60
                }
            }
        })

        magrib.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedPrayer = 3
                unselectAll()
                setSelectedCenter(magrib)

                if (selectedAlert == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getMagribAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getMagribAlertOffset(context2)) + 60
                }
                else{
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getMagribAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getMagribAlertOffset2(context2)) + 60
                }
            }
        })

        isha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedPrayer = 4
                unselectAll()
                setSelectedEnd()

                if (selectedAlert == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getIshaAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getIshaAlertOffset(context2)) + 60
                }
                else{
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getIshaAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getIshaAlertOffset2(context2)) + 60
                }
            }
        })


        // Switches to the first offset slot and reloads the current prayer's value; selectedAlert
        // changes first so the echoed onProgressChanged saves back into that same slot.
        before.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedAlert = 0
                unselectBeforeAfter()
                setSelectedBefore()

                if (selectedPrayer == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getFajrAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getFajrAlertOffset(context2)) + 60
                }
                else if (selectedPrayer == 1) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getDhurAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getDhurAlertOffset(context2)) + 60
                }
                else if (selectedPrayer == 2) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getAsrAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getAsrAlertOffset(context2)) + 60
                }
                else if (selectedPrayer == 3) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getMagribAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getMagribAlertOffset(context2)) + 60
                }
                else if (selectedPrayer == 4) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getIshaAlertOffset(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getIshaAlertOffset(context2)) + 60
                }
            }
        })




        // Mirrors the before handler, reading the Offset2 getters for whichever prayer is
        // selected.
        after.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedAlert = 1
                unselectBeforeAfter()
                setSelectedAfter()

                if (selectedPrayer == 0) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getFajrAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getFajrAlertOffset2(context2)) + 60
                }
                else if (selectedPrayer == 1) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getDhurAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getDhurAlertOffset2(context2)) + 60
                }
                else if (selectedPrayer == 2) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getAsrAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getAsrAlertOffset2(context2)) + 60
                }
                else if (selectedPrayer == 3) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getMagribAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getMagribAlertOffset2(context2)) + 60
                }
                else if (selectedPrayer == 4) {
                    alertOffset.text = Utils.getLocaleString(context2, SettingsStore.getIshaAlertOffset2(context2))
                    seekbar.progress = Integer.parseInt(SettingsStore.getIshaAlertOffset2(context2)) + 60
                }
            }
        })



        seekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Alarms are rescheduled only when a drag ends, not on each progress step and not
            // after the programmatic progress changes made by the click handlers.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                AzanUtils.setAlarms(context2)
            }

            // Runs for user drags and for programmatic progress changes alike, since fromUser is
            // not checked; every call saves the value at once.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Undoes the +60 shift: progress 75 becomes offset 15 and progress 0 becomes -60;
                // the label and the store both receive the signed number as a string.
                var value = progress - 60
                alertOffset.text = Utils.getLocaleString(context2, value.toString())
                // selectedAlert 0 writes the first slot and any other value writes the Offset2
                // slot, for the prayer that selectedPrayer names.
                if (selectedAlert == 0) {
                    if (selectedPrayer == 0) {
                        SettingsStore.setFajrAlertOffset(context2, value.toString())
                    } else if (selectedPrayer == 1) {
                        SettingsStore.setDhurAlertOffset(context2, value.toString())
                    } else if (selectedPrayer == 2) {
                        SettingsStore.setAsrAlertOffset(context2, value.toString())
                    } else if (selectedPrayer == 3) {
                        SettingsStore.setMagribAlertOffset(context2, value.toString())
                    } else if (selectedPrayer == 4) {
                        SettingsStore.setIshaAlertOffset(context2, value.toString())
                    }
                } else {
                    if (selectedPrayer == 0) {
                        SettingsStore.setFajrAlertOffset2(context2, value.toString())
                    } else if (selectedPrayer == 1) {
                        SettingsStore.setDhurAlertOffset2(context2, value.toString())
                    } else if (selectedPrayer == 2) {
                        SettingsStore.setAsrAlertOffset2(context2, value.toString())
                    } else if (selectedPrayer == 3) {
                        SettingsStore.setMagribAlertOffset2(context2, value.toString())
                    } else if (selectedPrayer == 4) {
                        SettingsStore.setIshaAlertOffset2(context2, value.toString())
                    }
                }
            }

        })

    }

    /**
     * Nothing is released here; the listeners stay attached until the next bind replaces them.
     */
    override fun onRecycleItemView() {

    }

    /**
     * Paints all five prayer buttons as unselected; callers follow it with one setSelected call so
     * that a single button shows filled. The two end buttons swap their left and right backgrounds
     * under right-to-left layout, so fajr always takes the shape for the side the row starts from.
     */
    fun unselectAll(){
        var context = fajr.context
        if (!Utils.isRTL(context)) {
            fajr.background = Utils.getLeftButtonEmpty(context)
        }
        else{
            fajr.background = Utils.getRightButtonEmpty(context)
        }

        dhur.background = Utils.getCenterButtonEmpty(context)
        asr.background = Utils.getCenterButtonEmpty(context)
        magrib.background = Utils.getCenterButtonEmpty(context)

        if (!Utils.isRTL(context)) {
            isha.background = Utils.getRightButtonEmpty(context)
        }
        else{
            isha.background = Utils.getLeftButtonEmpty(context)
        }
        Utils.setEmptyButtonTextColor(context, fajr)
        Utils.setEmptyButtonTextColor(context, dhur)
        Utils.setEmptyButtonTextColor(context, asr)
        Utils.setEmptyButtonTextColor(context, magrib)
        Utils.setEmptyButtonTextColor(context, isha)
    }

    /**
     * Fills fajr, the start button: left background in left-to-right layout, right background in
     * right-to-left layout.
     */
    fun setSelectedStart(){
        var context = fajr.context
        if (!Utils.isRTL(context)) {
            fajr.background = Utils.getLeftButtonFill(context)
        }
        else{
            fajr.background = Utils.getRightButtonFill(context)
        }
        Utils.setFillButtonTextColor(context, fajr)
    }

    /**
     * Fills one of the middle buttons, whose background does not depend on layout direction.
     */
    fun setSelectedCenter(button: Button){
        var context = button.context
        button.background = Utils.getCenterButtonFill(context)
        Utils.setFillButtonTextColor(context, button)
    }

    /**
     * Fills isha, the end button, with the background opposite to fajr's in the same layout
     * direction.
     */
    fun setSelectedEnd(){
        var context = isha.context
        if (!Utils.isRTL(context)) {
            isha.background = Utils.getRightButtonFill(context)
        }
        else{
            isha.background = Utils.getLeftButtonFill(context)
        }
        Utils.setFillButtonTextColor(context, isha)
    }





    /**
     * Applies the pattern of unselectAll to the before/after pair: before takes the start shape
     * and after the end shape, both swapped under right-to-left layout, and both get the empty
     * text color.
     */
    fun unselectBeforeAfter(){
        var context = fajr.context
        if (!Utils.isRTL(context)) {
            before.background = Utils.getLeftButtonEmpty(context)
        }
        else{
            before.background = Utils.getRightButtonEmpty(context)
        }

        if (!Utils.isRTL(context)) {
            after.background = Utils.getRightButtonEmpty(context)
        }
        else{
            after.background = Utils.getLeftButtonEmpty(context)
        }
        Utils.setEmptyButtonTextColor(context, before)
        Utils.setEmptyButtonTextColor(context, after)
    }

    /**
     * Fills before with the start shape; it is used after unselectBeforeAfter, so only one of the
     * pair shows filled.
     */
    fun setSelectedBefore(){
        var context = before.context
        if (!Utils.isRTL(context)) {
            before.background = Utils.getLeftButtonFill(context)
        }
        else{
            before.background = Utils.getRightButtonFill(context)
        }
        Utils.setFillButtonTextColor(context, before)
    }

    /**
     * Fills after with the end shape, the counterpart of setSelectedBefore.
     */
    fun setSelectedAfter(){
        var context = after.context
        if (!Utils.isRTL(context)) {
            after.background = Utils.getRightButtonFill(context)
        }
        else{
            after.background = Utils.getLeftButtonFill(context)
        }
        Utils.setFillButtonTextColor(context, after)
    }

}
