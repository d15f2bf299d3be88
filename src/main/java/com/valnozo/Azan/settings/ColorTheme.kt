/*
 * Shows the available colour themes as a grid inside an accordion row, flagging the one at the
 * stored selected position. Each bind builds a ThemeModel list from Utils.getThemes(), marks the
 * entry whose index equals SettingsStore.getSelectedThemePosition, and gives a new
 * ColorThemeAdapter to the grid. The Factory keeps a Context from creation and passes it to every
 * holder it builds.
 */
package com.valnozo.Azan.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valnozo.Azan.ThemeModel
import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.Azan.adapter.ColorThemeAdapter
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.ExpandableHeightGridView
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter.ItemViewHolder

/**
 * ctx comes from the Factory, but onBindItemView declares its own ctx from the title view, which
 * hides this field inside that method.
 */
class ColorTheme(

    private val ctx: Context,
    itemView: View
) :
    MyExpandedViewHolder(itemView) {

    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    val gridView: ExpandableHeightGridView = itemView.findViewById(R.id.listView)


    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {

        val item = itemHolder.item as SampleItem

        mTitleTextView.text = item.title
        Utils.setIconColor(arrowImage.context, arrowImage)


        val ctx = mTitleTextView.context
        //init data



        val models = java.util.ArrayList<ThemeModel>()
        val themes = Utils.getThemes()
        // Selection is matched by index: a stored position of 2 flags the third theme and leaves
        // the rest false, and a position outside the list flags none.
        for (i in themes.indices) {
            val theme = themes[i]
            models.add(
                ThemeModel(
                    theme,

                    SettingsStore.getSelectedThemePosition(ctx) == i
                )
            )
        }


        LogUtil.loge("models: ${models.size}")
        // A fresh adapter is set on every bind, so the grid shows the selection stored at bind
        // time.
        val adapter = ColorThemeAdapter(ctx, models)
        gridView.adapter = adapter

        gridView.isExpanded  = true

    }

    override fun onRecycleItemView() {}

    override fun getViewHolderFactory(): ItemViewHolder.Factory? {
        return null
    }

    class Factory constructor(
        private val context: Context,
        private val mItemViewLayoutId: Int
    ) :
        ItemViewHolder.Factory {

        companion object {

            fun create(
                context: Context,
                itemViewLayoutId: Int
            ): Factory {
                return Factory(
                    context,
                    itemViewLayoutId
                )
            }
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            // viewType serves as the layout id, and the Factory's stored context, not
            // parent.context, is the one handed to the holder.
            val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return ColorTheme(
                context,
                itemView
            )
        }
    }
}
