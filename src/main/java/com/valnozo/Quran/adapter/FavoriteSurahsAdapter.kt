/*
 * Feeds a ListView of favorite surahs from a mutable list of FavoriteSurahModel and reuses row
 * views through a holder kept in each view's tag. Each row shows the surah name without line
 * breaks and a filled or empty heart, and row 0 always gets the colorPrimaryDark background.
 * Tapping a heart either appends that surah number to the comma-separated favorites string in
 * SettingsStore, or removes the row and rebuilds that string from the rows still marked favorite.
 * Every change ends in notifyDataSetChanged so that getView redraws.
 */
package com.valnozo.Quran.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.valnozo.Quran.model.FavoriteSurahModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class FavoriteSurahsAdapter(
    val mContext: Context,
    var mList: ArrayList<FavoriteSurahModel>
) : BaseAdapter() {
    private var mLayoutInflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * This keeps the passed list itself, so later heart taps change the caller's list.
     */
    fun updateData(list: ArrayList<FavoriteSurahModel>) {
        mList = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    /**
     * The id is the position, so ids shift when a row is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertView = convertView
        val holder: CompleteListViewHolder
        // A view is inflated only when there is no recycled one, and its holder caches the child
        // lookups.
        if (convertView == null) {
            convertView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.quran_favorites_item, null)
            holder = CompleteListViewHolder(convertView!!)
            convertView.tag = holder
        } else {
            holder = convertView.tag as CompleteListViewHolder
        }

        val favoriteModel = mList[position]

        // highlight the first element
        if (position == 0) {
            // Both branches set a color because a recycled row keeps the background it had before.
            holder.parent.setBackgroundColor(
                Utils.getColorFromAttr(
                    mContext,
                    R.attr.colorPrimaryDark
                )
            )
        } else {
            holder.parent.setBackgroundColor(
                mContext.resources.getColor(
                    android.R.color.transparent
                )
            )
        }

        // set surah name
        holder.surahName.text = favoriteModel.surahName.replace("\n", "")

        // set heart icon
        Utils.setIconColor(mContext, holder.heart)
        // The icon is set on every bind because a recycled view may still show another row's
        // state.
        if (!favoriteModel.favorite) {
            holder.heart.setImageResource(R.drawable.heart_empty)
        } else {
            holder.heart.setImageResource(R.drawable.heart_fill)
        }

        // A new listener replaces the recycled view's old one and captures this bind's position
        // and model.
        holder.heart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Utils.clickEffect(holder.heart)
                // change state
                if (!favoriteModel.favorite) {
                    // set in settings
                    val favorites =
                        SettingsStore.getFavoriteSurahs(mContext) + "," + favoriteModel.surahNo.toString()
                    // The stored value becomes the old string, a comma and the number, e.g. "2,5"
                    // and surah 9 give "2,5,9".
                    SettingsStore.setFavoriteSurahs(mContext, favorites)
                    // set update item
                    mList[position].favorite = true
                    notifyDataSetChanged()
                } else {
                    // Row 0 stays in the list with an empty heart, while any other row is removed
                    // and the rows after it move up one position.
                    if (position != 0) {
                        mList.removeAt(position)
                    } else {
                        mList[position].favorite = false
                    }
                    // The string is rebuilt with each remaining favorite followed by a comma, e.g.
                    // surahs 2 and 9 give "2,9,".
                    var favorites = ""
                    for (model in mList) {
                        if (model.favorite) {
                            favorites += model.surahNo.toString() + ","
                        }
                    }
                    SettingsStore.setFavoriteSurahs(mContext, favorites)
                    notifyDataSetChanged()
                }
            }
        })

        return convertView
    }

    /**
     * Holds the row's background container, name text and heart icon so getView does not search
     * for them again.
     */
    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup
        var surahName: TextView
        var heart: ImageView

        init {
            parent = view.findViewById(R.id.parent)
            surahName = view.findViewById(R.id.surahName)
            heart = view.findViewById(R.id.heart)
        }
    }
}
