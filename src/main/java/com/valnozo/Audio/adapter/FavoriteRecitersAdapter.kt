/*
 * Binds favorite reciter entries to list rows and lets the heart icon on each row toggle that
 * reciter in the saved favorites. getView reuses row views through a holder kept in the view tag,
 * fills the text and icon from the model at that position, and highlights row 0. A heart click
 * edits mList, writes the favorites string through SettingsStore, redraws with
 * notifyDataSetChanged, and then asks the hosting AudioHome to refresh its own hearts. The Context
 * passed in must therefore be an AudioHome, or the click throws ClassCastException.
 */
package com.valnozo.Audio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valnozo.Audio.AudioHome
import com.valnozo.Audio.model.FavoriteReciterModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class FavoriteRecitersAdapter(
    val mContext: Context, var mList: ArrayList<FavoriteReciterModel>
) : BaseAdapter() {
    private val mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = mList.size

    override fun getItem(position: Int): Any = mList[position]

    /**
     * Ids are plain positions, so they shift whenever a row is removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val viewHolder: CompleteListViewHolder

        if (view == null) {
            view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.favorite_reciters_item, null
            )
            viewHolder = CompleteListViewHolder(view)
            view.tag = viewHolder
        } else {
            // A recycled row still carries the holder made when it was inflated, so findViewById
            // runs once per row view.
            viewHolder = view.tag as CompleteListViewHolder
        }

        val reciterModel = mList[position]

        // Builds text such as "Name (12 surah)", where the count goes through
        // Utils.getLocaleString and the suffix comes from R.string.surah.
        viewHolder.reciterName.text = reciterModel.name + " (" + Utils.getLocaleString(
            mContext,
            reciterModel.surahsCount.toString()
        ) +
                " " + mContext.resources.getString(R.string.surah) + ")"
        viewHolder.rewayat.text = reciterModel.rewayat
        if (reciterModel.heart) {
            viewHolder.heart.setImageResource(R.drawable.heart_fill)
        } else {
            viewHolder.heart.setImageResource(R.drawable.heart_empty)
        }
        Utils.setIconColor(mContext, viewHolder.heart)
        // The first row is highlighted
        if (position == 0) {
            viewHolder.parent.setBackgroundColor(Utils.getColorFromAttr(mContext, R.attr.colorPrimaryDark))
        } else {
            // Both branches set a color because a recycled view may last have been row 0 and would
            // otherwise keep its highlight.
            viewHolder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
        }
        // The listener captures this position and model, and notifyDataSetChanged rebinds visible
        // rows so that listeners follow the updated positions.
        viewHolder.heart.setOnClickListener {
            Utils.clickEffect(viewHolder.heart)
            if (reciterModel.heart) {
                // Row 0 stays in the list and is only unhearted, while any other row is removed.
                if (position != 0) {
                    mList.removeAt(position)
                } else {
                    mList[position].heart = false
                }
                // Favorites are stored as a comma-separated list of reciter folders
                var list = ""
                // The string is rebuilt from rows still hearted, so with folders a, b and c
                // hearted and b removed, the saved value is "a,c,".
                for (item in mList) {
                    if (item.heart) {
                        list += "${item.folder},"
                    }
                }
                SettingsStore.setAudioFavoriteReciters(mContext, list)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            } else {
                mList[position].heart = true
                var list = SettingsStore.getAudioFavoriteReciters(mContext)
                // Adding appends to the stored string instead of rebuilding it from mList.
                list += ",${reciterModel.folder}"
                SettingsStore.setAudioFavoriteReciters(mContext, list)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            }
        }
        return view!!
    }

    fun getData(): ArrayList<FavoriteReciterModel> {
        return mList
    }

    fun updateData(models: ArrayList<FavoriteReciterModel>) {
        mList = models
        notifyDataSetChanged()
    }

    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var reciterName: TextView = view.findViewById(R.id.reciterName)
        var rewayat: TextView = view.findViewById(R.id.rewayat)
        var heart: ImageView = view.findViewById(R.id.heart)
    }
}
