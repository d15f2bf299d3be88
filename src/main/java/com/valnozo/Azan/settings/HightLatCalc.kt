/*
 * Lets the user choose one of four high-lats settings from a spinner in an accordion row and
 * reschedules alarms when it changes. Each bind fills the spinner from the highlats string array
 * via Utils.setGraySpinner, selects the position matching the stored value, then installs a
 * listener that maps the picked position back to a constant, saves it and calls
 * AzanUtils.setAlarms. Positions 0 to 3 stand for Constants.none, nightMiddle, oneSeventh and
 * angleBased in both directions, so the array must list its entries in that order.
 */
package com.valnozo.Azan.settings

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
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter.ItemViewHolder

class HightLatCalc(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    private val spinner: Spinner = itemView.findViewById(R.id.high_spinner)
    val spinnerParent: ViewGroup = itemView.findViewById(R.id.spinnerParent)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val item = itemHolder.item as SampleItem
        mTitleTextView.text = item.title

        Utils.setIconColor(arrowImage.context, arrowImage)

        val context = spinner.context

        val highlats = context.resources.getStringArray(R.array.highlats)

        Utils.setGraySpinner(context, highlats, spinner, spinnerParent)

        // The stored value is read again for each test; if it equals none of the four constants,
        // no selection is made and the spinner keeps its current position.
        if (SettingsStore.getHighLats(context) == Constants.none) {
            spinner.setSelection(0)
        } else if (SettingsStore.getHighLats(context) == Constants.nightMiddle) {
            spinner.setSelection(1)
        } else if (SettingsStore.getHighLats(context) == Constants.oneSeventh) {
            spinner.setSelection(2)
        } else if (SettingsStore.getHighLats(context) == Constants.angleBased) {
            spinner.setSelection(3)
        }

        // The listener is set after the selection above, and every onItemSelected call saves the
        // setting and reschedules alarms, even when the position matches what is already stored.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {


                Utils.rotateSpinner(view)

                // For example, position 2 saves Constants.oneSeventh; any position above 3 saves
                // nothing, though setAlarms below still runs.
                if (position == 0) {
                    SettingsStore.setHighLats(context, Constants.none)

                } else if (position == 1) {
                    SettingsStore.setHighLats(context, Constants.nightMiddle)
                } else if (position == 2) {
                    SettingsStore.setHighLats(context, Constants.oneSeventh)
                } else if (position == 3) {
                    SettingsStore.setHighLats(context, Constants.angleBased)
                }


                AzanUtils.setAlarms(context)
            }


            // Clearing the selection stores nothing, so the last saved value stays in effect.
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    override fun onRecycleItemView() {}

    override fun getViewHolderFactory(): ItemViewHolder.Factory? {
        return null
    }

    class Factory constructor(private val mItemViewLayoutId: Int) : ItemViewHolder.Factory {

        companion object {

            fun create(itemViewLayoutId: Int): HightLatCalc.Factory {
                return HightLatCalc.Factory(itemViewLayoutId)
            }
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return HightLatCalc(itemView)
        }
    }
}
