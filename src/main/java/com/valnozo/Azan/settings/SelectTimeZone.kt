/*
 * Binds an accordion settings row that lets the user pick any time zone ID the JVM offers.
 * loadTimeZones builds a label array parallel to TimeZone.getAvailableIDs(), so one spinner
 * position indexes both. It then preselects either the device zone or the stored zone ID and
 * attaches a listener. A real change saves the zone ID and its current GMT offset in hours through
 * SettingsStore, then calls setAlarms. The nested Factory inflates the row and wraps it in this
 * holder.
 */
package com.valnozo.Azan.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.settings.SettingsStore.getTimeZone
import com.valnozo.settings.SettingsStore.getTimeZoneId
import com.valnozo.settings.SettingsStore.isAutoLocation
import com.valnozo.settings.SettingsStore.setTimeZone
import com.valnozo.settings.SettingsStore.setTimeZoneId
import com.valnozo.util.AzanUtils.setAlarms
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils.rotateSpinner
import com.valnozo.util.Utils.setGraySpinner
import com.valnozo.util.Utils.setIconColor
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter.ItemViewHolder

import java.util.Date
import java.util.TimeZone

class SelectTimeZone internal constructor(itemView: View) :
    MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    private val timeZoneSpinner: Spinner = itemView.findViewById(R.id.timezone_spinner)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    val spinnerParent: ViewGroup = itemView.findViewById(R.id.spinnerParent)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val model: SampleItem = itemHolder.item as SampleItem
        mTitleTextView.text = model.title
        setIconColor(arrowImage.context, arrowImage)
        // Every bind rebuilds the whole label list, the selection and the listener.
        loadTimeZones(timeZoneSpinner.context)
    }

    private fun loadTimeZones(context: Context) {
        val arr: Array<String> = TimeZone.getAvailableIDs()
        // Same length and order as arr, so label i describes zone arr[i].
        val availableTimezones = Array(arr.size) { "" }
        arr.forEachIndexed { index, s ->
            val date = Date()
            val timeZone: TimeZone = TimeZone.getTimeZone(s)
            // The offset is in hours and adds DST savings only while the zone is in daylight time
            // now. For example, a raw offset of 3600000 plus 3600000 savings gives 2.0.
            val mGmtOffset: Double = if (timeZone.inDaylightTime(date)) {
                (timeZone.rawOffset + timeZone.dstSavings).toDouble() / 3600000
            } else {
                (timeZone.rawOffset).toDouble() / 3600000
            }
            // Negative values already carry their minus sign, so only this branch adds "+". For
            // example, -18000000 ms gives "GMT-5.0", zero gives "GMT+0.0" and 19800000 gives
            // "GMT+5.5".
            if (mGmtOffset >= 0) {
                availableTimezones[index] = s + " GMT+" + mGmtOffset
            } else if (mGmtOffset < 0) {
                availableTimezones[index] = s + " GMT" + mGmtOffset
            }
        }
        setGraySpinner(context,availableTimezones,timeZoneSpinner,spinnerParent)
        // Holds the position last handled. In the manual branch it stays -1, which matches no row,
        // so the first callback still runs in full.
        var shown = -1
        // The device zone is shown only when auto location is on and no offset has been saved;
        // otherwise the saved zone ID is looked up in arr.
        if (isAutoLocation(context) && getTimeZone(context).isEmpty()
        ) {
            val tz = TimeZone.getDefault()
            val indexDefault = arr.indexOf(tz.id)
            LogUtil.loge("indexDefault: $indexDefault")
            timeZoneSpinner.setSelection(indexDefault)
            shown = indexDefault
        } else {
            val timeZoneID = getTimeZoneId(context)
            val indexManual = arr.indexOf(timeZoneID)
            LogUtil.loge("indexManual: $indexManual")
            timeZoneSpinner.setSelection(indexManual)
        }
        // The listener is attached after setSelection, but the spinner can still call it once for
        // the first layout, which saves the same zone again and resets the alarms. For the device
        // zone that call is skipped, so no fixed offset is stored and the device zone is followed.
        timeZoneSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                rotateSpinner(view)
                // Picking the row that is already handled is also ignored, so the stores and
                // alarms change only when the position changes.
                if (position == shown) return
                shown = position
                setTimeZoneId(
                    context,
                    arr[position]
                )
                // The offset is worked out again at selection time with the same rule as the
                // labels, so it reflects DST at the moment of the pick.
                val timeZone: TimeZone = TimeZone.getTimeZone(arr[position])
                val mGmtOffset: Double = if (timeZone.inDaylightTime(Date())) {
                    (timeZone.rawOffset + timeZone.dstSavings).toDouble() / 3600000
                } else {
                    (timeZone.rawOffset).toDouble() / 3600000
                }
                // Saved as the Double's plain string, for example "5.5" or "-5.0", without the
                // "GMT" prefix the label carries.
                setTimeZone(
                    context,
                    "$mGmtOffset"
                )
                // Runs only after both the zone ID and the offset have been saved.
                setAlarms(context)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    override fun getViewHolderFactory(): ItemViewHolder.Factory? {
        return null
    }

    override fun onRecycleItemView() {
    }

    class Factory(private val mItemViewLayoutId: Int) :
        ItemViewHolder.Factory {

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }


        /**
         * As in the language row, the view type is the layout resource that gets inflated.
         */
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(viewType, parent, false)
            return SelectTimeZone(itemView)
        }

        companion object {
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }
    }
}
