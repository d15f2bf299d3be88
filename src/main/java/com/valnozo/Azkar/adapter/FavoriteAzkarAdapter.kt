/*
 * Shows favourite azkar categories with a heart toggle on each row and keeps the saved favourites
 * in SettingsStore in step with taps. The adapter works on the list it is given, which updateData
 * swaps out whole. A tap edits that list, rewrites the stored category ids and asks for a redraw,
 * so the next getView pass reads the edited list. The first row is drawn and handled differently
 * from the rest.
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
import com.valnozo.model.FavoriteAzkarModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class FavoriteAzkarAdapter(
    val mContext: Context,
    var mList: ArrayList<FavoriteAzkarModel>
) : BaseAdapter() {

    private var mLayoutInflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Keeps a reference to the caller's list, not a copy, so later removals from heart taps also
     * show in that list.
     */
    fun updateData(list: ArrayList<FavoriteAzkarModel>) {
        mList = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mList.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(pos: Int): Any = mList[pos]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: CompleteListViewHolder
        if (convertView == null) {
            val inflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.azkar_favorites_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val favoriteModel = mList[position]
        // Only row 0 gets the theme's colorPrimaryDark background; every other row is reset to
        // transparent so a reused first row does not keep the highlight.
        if (position == 0) {
            holder.parent.setBackgroundColor(Utils.getColorFromAttr(mContext, R.attr.colorPrimaryDark))
        } else {
            holder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
        }
        holder.zekrName.text = favoriteModel.catName.replace("\n", "")
        Utils.setIconColor(mContext, holder.heart)
        if (!favoriteModel.favorite) holder.heart.setImageResource(R.drawable.heart_empty)
        else holder.heart.setImageResource(R.drawable.heart_fill)
        // The listener is replaced on every bind, so it always acts on the position and model the
        // row currently shows.
        holder.heart.setOnClickListener {
            Utils.clickEffect(holder.heart)
            if (!favoriteModel.favorite) {
                var text = SettingsStore.getFavoriteAzkar(mContext)
                // Adds the id after a comma, so a stored "3" with catId 7 becomes "3,7".
                text = "$text,${favoriteModel.catId}"
                SettingsStore.setFavoriteAzkar(mContext,text)
                mList[position].favorite = true
                notifyDataSetChanged()
            } else {
                // remove favorite
                if (position != 0) {
                    mList.removeAt(position)
                } else {
                    mList[position].favorite = false
                }

                // save the remaining favorites
                var favoriteIds = ""
                // Rebuilds the stored value from the flagged entries only, each followed by a
                // comma, so ids 3 and 7 give "3,7,".
                mList.forEach {
                    if (it.favorite) {
                        favoriteIds += "${it.catId},"
                    }
                }
                SettingsStore.setFavoriteAzkar(mContext,favoriteIds)
                notifyDataSetChanged()
            }

        }
        return view
    }


    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var zekrName: TextView = view.findViewById(R.id.zekrName)
        var heart: ImageView = view.findViewById(R.id.heart)
    }
}
