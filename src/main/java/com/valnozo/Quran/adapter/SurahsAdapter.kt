/*
 * Feeds a ListView of all surahs and highlights the current one, where surahNo is a 1-based number
 * matched against position + 1. Each row shows the serial number, the name with its ayah count in
 * parentheses, and a heart. The count comes from Constants.getAyahs for the Quran version read
 * from SettingsStore on every bind. Tapping the heart sets or clears the model's heart flag and
 * writes the favorites string to SettingsStore. Rows are never removed, and the list reference
 * never changes.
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

import com.valnozo.Quran.model.SurahModel
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class SurahsAdapter(
    val mContext: Context, val mList: ArrayList<SurahModel>,
    var surahNo: Int
) : BaseAdapter() {
    private var mLayoutInflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Only the highlight changes here; notifyDataSetChanged redraws the rows with the new number.
     */
    fun updateSurahs(surahNo: Int) {
        this.surahNo = surahNo
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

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
        if (convertView == null) {
            convertView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.quran_surah_item, null)
            holder = CompleteListViewHolder(convertView!!)
            convertView.tag = holder
        } else {
            holder = convertView.tag as CompleteListViewHolder
        }

        val model = mList[position]

        // highlight selected element to know which is current
        if (position + 1 == surahNo) {
            // For example, a surahNo of 1 highlights position 0, and a surahNo of 0 highlights no
            // row.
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

        // set serial number
        holder.count.text = Utils.getLocaleString(mContext, model.surahNo.toString())

        // set surah name
        val quranType = Constants.quranTypes[SettingsStore.getQuranVersion(mContext).toInt()]
        // The ayah table is indexed by the 1-based surah number, so position 0 reads ayahs[1].
        val ayahs = Constants.getAyahs(quranType)
        val ayahCount = ayahs[position + 1]
        // Line breaks are dropped from the name and the count is appended, e.g. a name with count
        // 7 becomes "name(7)".
        holder.surahName.text = model.surahName.replace(
            "\n",
            ""
        ) + "(" + Utils.getLocaleString(
            mContext,
            ayahCount.toString()
        ) + ")"

        // set heart icon
        Utils.setIconColor(mContext, holder.heart)
        // The icon is reset on every bind because the view may have been recycled from a row with
        // the other state.
        if (model.heart) {
            holder.heart.setImageResource(R.drawable.heart_fill)
        } else {
            holder.heart.setImageResource(R.drawable.heart_empty)
        }

        // A new listener replaces the recycled view's old one and captures this bind's position
        // and model.
        holder.heart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Utils.clickEffect(holder.heart)
                // change state
                if (!model.heart) {
                    // The stored value becomes the old string, a comma and the number, e.g. "2,5"
                    // and surah 9 give "2,5,9".
                    val favorites =
                        SettingsStore.getFavoriteSurahs(mContext) + "," + model.surahNo.toString()
                    SettingsStore.setFavoriteSurahs(mContext, favorites)
                    // set update item
                    mList[position].heart = true
                    notifyDataSetChanged()
                } else {
                    // The flag is cleared before the rebuild so this surah is left out, and the
                    // string then lists every row whose heart is still set, each followed by a
                    // comma.
                    mList[position].heart = false
                    var favorites = ""
                    // This loop's model shadows the tapped row's model.
                    for (model in mList) {
                        if (model.heart) favorites += model.surahNo.toString() + ","
                    }
                    SettingsStore.setFavoriteSurahs(mContext, favorites)
                    notifyDataSetChanged()
                }
            }
        })
        return convertView
    }

    /**
     * Caches the row's container, number text, name text and heart icon for reuse across binds.
     */
    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup
        var count: TextView
        var surahName: TextView
        var heart: ImageView

        init {
            parent = view.findViewById(R.id.parent)
            count = view.findViewById(R.id.count)
            surahName = view.findViewById(R.id.surahName)
            heart = view.findViewById(R.id.heart)
        }
    }
}
