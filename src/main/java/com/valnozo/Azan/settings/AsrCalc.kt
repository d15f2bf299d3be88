/*
 * Binds an accordion row offering two juristic methods as radio buttons, and keeps the stored
 * choice and the alarms in step with it. onBindItemView sets the title and arrow tint, checks the
 * button that matches SettingsStore.getJuristicMethod, then installs listeners that save the new
 * method and call AzanUtils.setAlarms. The nested Factory inflates the row and wraps it in a new
 * holder.
 */
package com.valnozo.Azan.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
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

class AsrCalc(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    private val shafi: RadioButton = itemView.findViewById(R.id.standard)
    private val hanafi: RadioButton = itemView.findViewById(R.id.hanafi)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val item = itemHolder.item as SampleItem
        mTitleTextView.text = item.title
        Utils.setIconColor(arrowImage.context, arrowImage)

        val ctx = mTitleTextView.context
        // Only Constants.standard checks the shafi button; any other stored value checks hanafi.
        if (SettingsStore.getJuristicMethod(ctx) == Constants.standard) {
            shafi.isChecked = true
        } else {
            hanafi.isChecked = true
        }


        // These listeners are installed after the initial check, so on a fresh holder restoring
        // the saved choice neither writes the setting nor reschedules alarms.
        shafi.setOnCheckedChangeListener { _, isChecked ->


            if (isChecked) {
                SettingsStore.setJuristicMethod(ctx, Constants.standard)


            } else {
                // Unchecking this button saves the other method; the hanafi listener below mirrors
                // this pair.
                SettingsStore.setJuristicMethod(ctx, Constants.hanafi)

            }
            // This runs on every check change, so one switch between buttons can reschedule alarms
            // once for each listener that fires.
            AzanUtils.setAlarms(ctx)


        }

        hanafi.setOnCheckedChangeListener { _, isChecked ->


            if (isChecked) {
                SettingsStore.setJuristicMethod(ctx, Constants.hanafi)


            } else {
                SettingsStore.setJuristicMethod(ctx, Constants.standard)

            }
            AzanUtils.setAlarms(ctx)



        }



    }

    override fun onRecycleItemView() {}

    override fun getViewHolderFactory(): ItemViewHolder.Factory? {
        return null
    }

    class Factory constructor(private val mItemViewLayoutId: Int) : ItemViewHolder.Factory {

        companion object {

            fun create(itemViewLayoutId: Int): AsrCalc.Factory {
                return AsrCalc.Factory(itemViewLayoutId)
            }
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            // viewType is used as the layout resource id, and attachToRoot false returns the row
            // unattached for the adapter to place.
            val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return AsrCalc(itemView)
        }
    }
}
