/*
 * Shows a list of AlphabetModel entries, each as its name in upper case on a gradient background
 * with a fixed size. getView reuses recycled rows through a holder kept in the row's tag, and it
 * rebuilds the background and size on every bind.
 */
package com.valnozo.dreams.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import com.valnozo.R
import com.valnozo.dreams.model.AlphabetModel
import com.valnozo.util.Utils

import java.util.ArrayList

class AlphabetsAdapter(
        private val mContext: Context,
        private val mList: ArrayList<AlphabetModel>
): BaseAdapter() {

    private var mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        as LayoutInflater

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    /**
     * The id is just the position, so ids change whenever the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: CompleteListViewHolder
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

            // With a null parent, the layout params from the XML root are not applied to the row.
            view = inflater.inflate(R.layout.alphabet_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val model = mList[position]

        holder.name.background = Utils.getGradientButton(mContext)
        // toUpperCase uses the device's default locale.
        holder.name.text = model.name.toUpperCase()

        val param = holder.name.layoutParams
        // This cast requires the name view in alphabet_item to sit inside a RelativeLayout; any
        // other parent throws ClassCastException.
        val layoutParams = param as RelativeLayout.LayoutParams
        // 80 by 35 dp is converted to pixels on each bind, so the label's size follows the screen
        // density.
        layoutParams.width = Utils.convertDpToPixel(80F, mContext).toInt()
        layoutParams.height = Utils.convertDpToPixel(35F, mContext).toInt()
        holder.name.layoutParams = layoutParams

        return view
    }

    class CompleteListViewHolder(view: View) {

        var name: TextView = view.findViewById(R.id.name)
    }
}
