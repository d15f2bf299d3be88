/*
 * Shows one page of DreamModel dreams, each numbered by its place across all pages, with sizes,
 * typeface and bold style taken from the unnumbered dream display settings in SettingsStore. Rows
 * are recycled through a holder in the view tag. Each bind also sets the list's layout direction
 * from the language passed in.
 */
package com.valnozo.dreams.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.dreams.model.DreamModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class DreamsListAdapter(
    private val mContext: Context,
    private val mList: ArrayList<DreamModel>,
    private val pageNo: Int,
    private val language: Int
) : BaseAdapter() {

    private var mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        as LayoutInflater

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: CompleteListViewHolder
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

            view = inflater.inflate(R.layout.dream_list_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val model = mList[position]

        // pageNo is 1-based. With a page limit L, page 3 begins at 2L, so its first row shows
        // 2L+1.
        val startValue = (pageNo - 1) * Constants.dreams_page_limit
        holder.count.text = Utils.getLocaleString(mContext, (startValue + position + 1).toString())
        holder.dream.text = model.dream

        // Whether the dream text is English sets the size of both the number and the dream.
        // English text is 6 smaller than the stored size.
        if (Utils.isEnglish(model.dream)) {
            holder.count.textSize = SettingsStore.getDreamsFontSize(mContext).toFloat() - 6
            holder.dream.textSize = SettingsStore.getDreamsFontSize(mContext).toFloat() - 6
        } else {
            holder.count.textSize = SettingsStore.getDreamsFontSize(mContext).toFloat()
            holder.dream.textSize = SettingsStore.getDreamsFontSize(mContext).toFloat()
        }

        val typeface = Utils.getFontStyleTafsir(mContext, SettingsStore.getDreamsFontName(mContext))
        holder.count.typeface = typeface
        holder.dream.typeface = typeface

        // The style is applied to the typeface assigned just above.
        if (SettingsStore.getDreamsFontBold(mContext)) {
            holder.count.setTypeface(holder.count.typeface, Typeface.BOLD)
            holder.dream.setTypeface(holder.dream.typeface, Typeface.BOLD)
        } else {
            holder.count.setTypeface(holder.count.typeface, Typeface.NORMAL)
            holder.dream.setTypeface(holder.dream.typeface, Typeface.NORMAL)
        }

        // This sets the direction of the parent passed in, which is the list itself, not a row,
        // and it does so on every bind. Language 1 gives right-to-left; any other value gives
        // left-to-right. It applies only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (language == 1) {
                parent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            } else {
                parent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }

        return view
    }

    class CompleteListViewHolder(view: View) {

        var parent: ViewGroup = view.findViewById(R.id.parent) as ViewGroup
        var count: TextView = view.findViewById(R.id.count)
        var dream: TextView = view.findViewById(R.id.dream)
    }
}
