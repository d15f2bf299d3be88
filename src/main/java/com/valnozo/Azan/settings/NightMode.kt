/*
 * Shows a switch inside an expanded accordion row that reads and writes the automatic night-mode
 * preference in SettingsStore. The Factory inflates the row layout and wraps it in a NightMode
 * holder. On each bind the holder sets the title and arrow tint and shows the stored value. It
 * then attaches a listener that saves every toggle and reapplies the switch style.
 */
package com.valnozo.Azan.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

class NightMode constructor(private val ctx: Context, itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    val nightMode: SwitchCompat = itemView.findViewById(R.id.nightMode)


    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)

    override fun onBindItemView(itemHolder: ExpandableItemHolder<out Any>) {
        val sampleItem: SampleItem = itemHolder.item as SampleItem
        mTitleTextView.setText(sampleItem.title)
        Utils.setIconColor(arrowImage.context, arrowImage)
        val context = mTitleTextView.context
        // The stored value is applied before the listener below is attached, so this programmatic
        // change is not written back as if the user had toggled it.
        nightMode.isChecked = SettingsStore.isAutoNightMode(context)

        nightMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                // Restyles the switch after each toggle, as well as once at bind time below,
                // before persisting the new checked state.
                Utils.setSwitchStyle(context, nightMode)
                SettingsStore.setAutoNightMode(context, isChecked)
            }
        })

        Utils.setSwitchStyle(context, nightMode)


    }

    override fun onRecycleItemView() {

    }

    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }

    class Factory constructor(private val context: Context, private val mItemViewLayoutId: Int)
        : ItemAdapter.ItemViewHolder.Factory {
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            // The viewType value is used directly as the layout resource id to inflate.
            // attachToRoot is false, so the adapter, not the inflater, adds the view to parent.
            val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(viewType, parent, false)

            return NightMode(context, itemView)
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            fun create(context: Context, itemViewLayoutId: Int): Factory {
                return Factory(context, itemViewLayoutId)
            }
        }


    }
}
