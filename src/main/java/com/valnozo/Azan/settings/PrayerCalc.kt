/*
 * Shows a spinner inside an expanded accordion row for choosing the prayer-time calculation
 * method. On bind the holder fills the spinner from the calc_methods string array and selects the
 * entry matching the method stored in SettingsStore. It then listens for choices, saving each one
 * and rescheduling the prayer alarms through AzanUtils. The Factory inflates the row layout and
 * builds a PrayerCalc holder for it.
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
import com.sysdata.widget.accordion.ItemAdapter

class PrayerCalc(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    private val spinner: Spinner = itemView.findViewById(R.id.spinner)

    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    val spinnerParent: ViewGroup = itemView.findViewById(R.id.spinnerParent)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<out Any>) {
        val sampleItem: SampleItem = itemHolder.item as SampleItem
        mTitleTextView.text = sampleItem.title
        Utils.setIconColor(arrowImage.getContext(), arrowImage)
        val context = spinner.context

        // These labels are shown by position, while positions are translated through
        // Constants.calcMethods, so both lists must keep the same order and length.
        val spinnerValues = context.getResources().getStringArray(R.array.calc_methods)
        Utils.setGraySpinner(context, spinnerValues, spinner, spinnerParent)


        // Finds the stored method's index in Constants.calcMethods and selects the label at that
        // index. For example, a method stored at index 2 of that list selects the third label.
        spinner.setSelection(Constants.calcMethods.indexOf(SettingsStore.getCalculationMethod(context)))

        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                Utils.rotateSpinner(selectedItemView)
                // The selected position is mapped back to its method value before saving, so the
                // store holds the entry from Constants.calcMethods rather than the label text.
                SettingsStore.setCalculationMethod(context, Constants.calcMethods[position])
                // Reschedule the prayer alarms with the newly chosen method
                AzanUtils.setAlarms(context)
            }
        }


    }

    override fun onRecycleItemView() {

    }

    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }

    class Factory constructor(private val mItemViewLayoutId: Int) : ItemAdapter.ItemViewHolder.Factory {
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            // As in the night-mode row, viewType is inflated as the layout id, and the view is not
            // attached to parent here.
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)

            return PrayerCalc(itemView)
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }


    }
}
