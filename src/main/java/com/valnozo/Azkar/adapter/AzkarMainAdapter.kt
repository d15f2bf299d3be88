/*
 * Feeds a list of AzkarCatModel entries to a list widget, one row per entry showing its name on a
 * gradient background from Utils. A new row is inflated only when no view is passed in for reuse,
 * and its holder is kept in the view tag so later reuse skips the view lookups.
 */
package com.valnozo.Azkar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.valnozo.R
import com.valnozo.model.AzkarCatModel
import com.valnozo.util.Utils

class AzkarMainAdapter(
    private val mContext: Context,
    private val mList: ArrayList<AzkarCatModel>
) : BaseAdapter() {


    private var mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = mList.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(pos: Int): Any = mList[pos]

    /**
     * The text and background are both set on every call, because a reused row still shows
     * whatever entry it was last bound to.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: CompleteListViewHolder
        if (convertView == null) {
            val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.azkar_main_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val model = mList[position]
        holder.textView.text = model.name
        holder.textParent.background = Utils.getGradientButton(mContext)
        return view
    }


    class CompleteListViewHolder(view: View) {
        var textParent: ViewGroup = view.findViewById(R.id.textParent)
        var textView: TextView = view.findViewById(R.id.text)
    }
}
