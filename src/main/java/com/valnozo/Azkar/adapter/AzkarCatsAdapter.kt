/*
 * Lists azkar categories, highlighting the row at catIndex and showing a heart toggle on each row.
 * getView reuses rows through a holder kept in each view's tag. Heart taps change both the model's
 * heart flag in mList and the comma-separated favorites string in SettingsStore, then redraw every
 * row. updateAzkarCats moves the highlight to another row.
 */
package com.valnozo.Azkar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valnozo.R
import com.valnozo.model.AzkarCatModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class AzkarCatsAdapter(val mContext: Context, val mList: ArrayList<AzkarCatModel>, catIndex: Int) :
    BaseAdapter() {
    private var mLayoutInflater: LayoutInflater
    /**
     * Position of the highlighted row; a value outside 0 to count-1 highlights no row.
     */
    var catIndex: Int = 0

    init {
        this.mLayoutInflater = mContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        this.catIndex = catIndex
    }

    fun updateAzkarCats(catIndex: Int) {
        this.catIndex = catIndex
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    /**
     * The item id is the position, not the model's id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var catName: TextView = view.findViewById(R.id.zikrName)
        var heart: ImageView = view.findViewById(R.id.heart)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: CompleteListViewHolder
        val v: View

        // A recycled view must come from this adapter so that its tag casts to
        // CompleteListViewHolder.
        if (convertView == null) {
            val inflater = mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            v = inflater.inflate(R.layout.azkar_cats_item, null)
            holder = CompleteListViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = convertView.tag as CompleteListViewHolder
        }

        val model = mList[position]
        // Both branches set a background because a recycled row may still carry the highlight from
        // its previous position.
        if (position == catIndex) {
            holder.parent
                .setBackgroundColor(
                    Utils.getColorFromAttr(mContext, R.attr.colorPrimaryDark)
                )
        } else {
            holder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
        }

        holder.catName.text = model.name

        Utils.setIconColor(mContext, holder.heart)

        // Both branches set the icon so a recycled row never shows another item's heart.
        if (model.heart) {
            holder.heart.setImageResource(R.drawable.heart_fill)
        } else {
            holder.heart.setImageResource(R.drawable.heart_empty)
        }
        // Each bind replaces the previous listener, so the captured model and position always
        // match the row's current item.
        holder.heart.setOnClickListener(View.OnClickListener {
            Utils.clickEffect(holder.heart)
            if (!model.heart) {
                var favoriteAzkar =
                    SettingsStore.getFavoriteAzkar(mContext)
                // Adding appends a comma and the id to the stored string; for example "3" with id
                // 7 becomes "3,7".
                favoriteAzkar = favoriteAzkar + "," + model.id
                SettingsStore.setFavoriteAzkar(
                    mContext,
                    favoriteAzkar
                )
                mList[position].heart = true
                notifyDataSetChanged()
                return@OnClickListener
            } else {
                mList[position].heart = false
                // rebuild the stored favorites from the remaining hearted items
                var favoriteAzkar = ""
                // Removal rebuilds the string only from hearted items in mList, putting a comma
                // after each id. For example, hearted ids 3 and 9 give "3,9,". Stored ids that are
                // not in mList are dropped.
                for (obj in mList) {
                    if (obj.heart) {
                        favoriteAzkar = favoriteAzkar + obj.id + ","
                    }
                }
                SettingsStore.setFavoriteAzkar(
                    mContext,
                    favoriteAzkar
                )
                notifyDataSetChanged()
                return@OnClickListener
            }
        })
        return v
    }
}
