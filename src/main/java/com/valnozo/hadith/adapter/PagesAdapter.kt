/*
 * Renders a grid or list of numbered page labels for a given count, with no backing data. Each row
 * shows its one-based page number, passed through Utils.getLocaleString, on a themed background at
 * a fixed size.
 */
package com.valnozo.hadith.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import com.valnozo.R
import com.valnozo.util.Utils

class PagesAdapter(val mContext: Context, val size: Int) : BaseAdapter() {

    private var mLayoutInflater: LayoutInflater? = null

    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return size
    }

    override fun getItem(pos: Int): Any {
        // Rows are driven by position alone, so no item data is returned.
        return ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: CompleteListViewHolder


        if (view == null) {
            view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.hadith_pages_item, null)

            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as CompleteListViewHolder
        }

        holder.pageNo.background = Utils.getPageNoBackground(mContext)
        // Labels are one-based: position 0 shows page 1 and position 4 shows page 5.
        holder.pageNo.text = Utils.getLocaleString(mContext, (position + 1).toString())

        var params: ViewGroup.LayoutParams = holder.pageNo.layoutParams
        // The cast requires pageNo's parent in hadith_pages_item to be a RelativeLayout; any other
        // parent makes this throw.
        params = params as RelativeLayout.LayoutParams
        params.width = Utils.convertDpToPixel(120f, mContext).toInt()
        // The label is fixed at 120dp wide and one third of that, 40dp, tall, converted to pixels
        // for the current display.
        params.height = Utils.convertDpToPixel((120 / 3).toFloat(), mContext).toInt()

        holder.pageNo.layoutParams = params

        return view
    }

    class CompleteListViewHolder(view: View) {

        var pageNo: TextView = view.findViewById(R.id.pageNo)

    }
}
