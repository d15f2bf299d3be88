/*
 * Shows a searchable, single-choice list of SearchListModel rows. mList is what the list displays,
 * and filter rewrites it in place. mListTemp keeps every model so a query can be widened again.
 * Both lists hold the same objects, so selected flags survive filtering. A row click clears every
 * flag, marks the tapped model, redraws the list and reports the position to the ItemClick
 * listener.
 */
package com.valnozo.tafsir.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valnozo.R
import com.valnozo.tafsir.model.SearchListModel
import com.valnozo.util.Utils
import java.util.Locale

class SearchListAdapter(val mContext: Context, val mList: ArrayList<SearchListModel>) : BaseAdapter() {

    private var mLayoutInflater: LayoutInflater
    /**
     * Full copy of the models taken at construction; filter reads from it and never changes it.
     */
    var mListTemp = ArrayList<SearchListModel>()
    var itemClick: ItemClick? = null
    /**
     * Last model seen with its flag set, updated both when a selected row is drawn and on click.
     */
    var selected: SearchListModel? = null

    fun setItemClickListener(itemClick: ItemClick) {
        this.itemClick = itemClick
    }

    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mListTemp.addAll(mList)
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any {
        return mList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A recycled row is reused through the holder kept in its tag, so findViewById runs only once
     * per inflated row.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v: View
        val holder: CompleteListViewHolder
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(R.layout.search_list_item, null)
            holder = CompleteListViewHolder(v)
            v.tag = holder
        } else {
            v = view
            holder = v.tag as CompleteListViewHolder
        }

        var model = mList[position]

        //set data
        holder.tick.background = Utils.getRadioButtonBorder(mContext)
        holder.tickImg.background = Utils.getRadioButtonCircle(mContext)
        // Line breaks are removed so each name stays on one line.
        holder.name.text = model.name.replace("\n", "")

        //select
        if (model.selected) {
            holder.tickImg.visibility = View.VISIBLE
            selected = model
        } else {
            holder.tickImg.visibility = View.GONE
        }

        //click listener
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.clickEffect(v)

                //refresh views
                var pos = 0
                // Every flag, in mList and in the full mListTemp, is cleared first so at most one
                // model is selected at a time, also once the filter widens the list again.
                for (tafsir in mList) {
                    mList[pos].selected = false
                    pos++
                }
                for (tafsir in mListTemp) tafsir.selected = false
                mList[position].selected = true
                selected = model

                notifyDataSetChanged()

                if (itemClick != null) {
                    // position is the index in the currently filtered mList, not in the full list.
                    itemClick!!.onItemClick(position)
                }
            }
        })

        return v
    }

    /**
     * Rebuilds mList from mListTemp with the models whose lowercased name contains the normalized
     * query. For example, "AL" becomes "al" and keeps a model named "Alpha" but not "Beta". An
     * empty query restores every model.
     */
    fun filter(text: String) {
        var charText = text
        charText = charText.lowercase(Locale.getDefault())
        charText = Utils.getArabicWithoutDiacritics(charText)

        // Covers a list that was empty at construction and filled later.
        if (mListTemp.size == 0) {
            mListTemp.addAll(mList)
        }

        mList.clear()
        if (charText.isEmpty()) {
            mList.addAll(mListTemp)
        } else {
            for (model in mListTemp) {
                if (model.name.lowercase(Locale.getDefault()).contains(charText)) {
                    mList.add(model)
                }
            }
        }
        notifyDataSetChanged()
    }

    interface ItemClick {
        fun onItemClick(position: Int)
    }

    class CompleteListViewHolder(view: View) {
        var tick: ViewGroup = view.findViewById<View>(R.id.tick) as ViewGroup
        var tickImg: ImageView = view.findViewById<View>(R.id.tickImg) as ImageView
        var name: TextView = view.findViewById<View>(R.id.name) as TextView
    }
}
