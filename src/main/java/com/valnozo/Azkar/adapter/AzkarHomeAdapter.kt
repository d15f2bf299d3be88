/*
 * Shows AzkarCatModel categories as a list of gradient buttons, one TextView per row with the
 * category name. Each button's size comes from the home font-size setting in SettingsStore, read
 * again on every bind, so a changed setting takes effect the next time rows are redrawn.
 */
package com.valnozo.Azkar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import com.valnozo.R
import com.valnozo.model.AzkarCatModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class AzkarHomeAdapter(private val mContext: Context, private val mList: ArrayList<AzkarCatModel>) : BaseAdapter() {
    private val mLayoutInflater: LayoutInflater

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: CompleteListViewHolder
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.azkar_home_item, null)
            holder = CompleteListViewHolder(convertView)
            convertView.setTag(holder)
        } else holder = convertView.tag as CompleteListViewHolder

        val model = mList[position]

        holder.text.background = Utils.getGradientButton(mContext)
        holder.text.text = model.name
        // The cast needs the TextView's parent in azkar_home_item to be a RelativeLayout.
        val layoutParams = holder.text.getLayoutParams() as RelativeLayout.LayoutParams
        LogUtil.loge("w1: "+layoutParams.width)
        // The font-size setting sets the button size here, not the text size. For example, a value
        // of 150 gives a width of 150dp and a height of 50dp, each converted to pixels.
        layoutParams.width = Utils.convertDpToPixel(SettingsStore.getAzkarHomeFontSize(mContext).toFloat(), mContext).toInt()
        LogUtil.loge("w2: "+layoutParams.width)
        layoutParams.height = Utils.convertDpToPixel(SettingsStore.getAzkarHomeFontSize(mContext).toFloat() / 3, mContext).toInt()
        // Assigning the params again makes the view lay itself out with the new size.
        holder.text.layoutParams = layoutParams

        return convertView
    }

    class CompleteListViewHolder(view: View) {

        var text = view.findViewById(R.id.text) as TextView
    }

    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
