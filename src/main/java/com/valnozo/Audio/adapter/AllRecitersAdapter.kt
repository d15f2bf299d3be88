/*
 * Supplies reciter rows to an Android list view, each showing a one-based number, the name with
 * its surah count, the rewayat and a heart icon. getView reuses rows through a
 * CompleteListViewHolder kept in each view's tag and highlights the row whose folder equals
 * reciterFolder. Tapping a heart flips that reciter's flag, saves favorites to SettingsStore as
 * comma-joined folders, redraws, and tells the hosting AudioHome to refresh its hearts. The update
 * methods swap the list, set one heart or move the highlight, each followed by a redraw.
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
import com.valnozo.Audio.model.ReciterModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class AllRecitersAdapter(val mContext: Context, var mList: ArrayList<ReciterModel>, var reciterFolder: String) : BaseAdapter() {


    private var mLayoutInflater: LayoutInflater

 init{
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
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


    /**
     * A reused row keeps the previous item's text, icon and background, so every field below is
     * set again on each call.
     */
    override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
        var oldView: View? = oldView
        val viewHolder: CompleteListViewHolder
        if (oldView == null) {
            oldView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.all_reciters_item, null)!!
            viewHolder = CompleteListViewHolder(oldView)
            oldView.tag = viewHolder
        } else {
            viewHolder = oldView.tag as CompleteListViewHolder
        }
        val model = mList[position]
        // Position 0 shows 1, passed through Utils.getLocaleString.
        viewHolder.count.text = Utils.getLocaleString(mContext, java.lang.String.valueOf(position + 1))
        viewHolder.reciterName.text = model.name + " (" + Utils.getLocaleString(mContext, model.surahsCount.toString()) + " " + mContext.resources.getString(R.string.surah) + ")"
        viewHolder.rewayat.text = model.rewayat
        if (model.heart) viewHolder.heart.setImageResource(R.drawable.heart_fill)
        else viewHolder.heart.setImageResource(R.drawable.heart_empty)
        Utils.setIconColor(mContext, viewHolder.heart)
        if (model.folder.equals(this.reciterFolder))
            viewHolder.parent.setBackgroundColor(Utils.getColorFromAttr(mContext, R.attr.colorPrimaryDark))
        else
            viewHolder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))

        // The icon is not changed here; the new flag is written to the list and
        // notifyDataSetChanged redraws the row from it.
        viewHolder.heart.setOnClickListener {
            Utils.clickEffect(viewHolder.heart)
            // Both branches cast mContext to AudioHome, so any other Context throws
            // ClassCastException on tap.
            if (model.heart) {
                mList[position].heart = false
                // Rebuild the stored favorites from the reciters still marked
                var reciters = ""
                // With a and c hearted and b not, this gives "a,c,".
                for (reciter in mList) {
                    if (reciter.heart) reciters = reciters + reciter.folder + ","
                }
                SettingsStore.setAudioFavoriteReciters(mContext, reciters)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            } else {
                mList[position].heart = true
                // Adding appends a comma and the folder to the stored string instead of rebuilding
                // it from the list.
                val reciters = com.valnozo.settings.SettingsStore.getAudioFavoriteReciters(mContext) + "," + model.folder
                com.valnozo.settings.SettingsStore.setAudioFavoriteReciters(mContext, reciters)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            }
        }

        return oldView
    }

    /**
     * Returns the live list, so edits to it show after the next notifyDataSetChanged.
     */
    val data: ArrayList<ReciterModel>
        get() {
            return mList
        }

    fun updateData(models: ArrayList<ReciterModel>) {
        this.mList = models
        notifyDataSetChanged()
    }

    /**
     * Only the first reciter with a matching folder changes; the redraw happens even when none
     * matches.
     */
    fun updateHeart(folder: String, heart: Boolean) {
        var count = 0
        for (each in mList) {
            if (each.folder.equals(folder)) {
                mList[count].heart = heart
                break
            }
            count++
        }
        notifyDataSetChanged()
    }

    /**
     * The highlight moves to the row whose folder matches on the next redraw.
     */
    fun updateReciter(reciterFolder: String) {
        this.reciterFolder = reciterFolder
        notifyDataSetChanged()
    }

    class CompleteListViewHolder(row: View) {
        var parent: ViewGroup
        var count: TextView
        var reciterName: TextView
        var rewayat: TextView
        var heart: ImageView

        init {
            parent = row.findViewById(R.id.parent)
            count = row.findViewById(R.id.count)
            reciterName = row.findViewById(R.id.reciterName)
            rewayat = row.findViewById(R.id.rewayat)
            heart = row.findViewById(R.id.heart)
        }
    }
}
