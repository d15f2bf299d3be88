/*
 * Binds hadith collection records to list rows that show only the collection's name, styled from
 * the hadith display settings in SettingsStore. Each bind rereads those settings, so changes take
 * effect when the list redraws. Rows follow the view-holder pattern, with the holder stored in the
 * inflated view's tag and reused when Android passes the view back as convertView.
 */
package com.valnozo.hadith.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.valnozo.R
import com.valnozo.hadith.model.DbCollectionModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class CollectionAdapter(val mContext: Context, val mList: ArrayList<DbCollectionModel>) : BaseAdapter() {

    private var mLayoutInflater: LayoutInflater? = null

    init {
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
     * Every visual property is set on every bind, because a recycled row otherwise keeps the
     * previous collection's styling.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: CompleteListViewHolder


        if (view == null) {
            view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.hadith_collection_item, null)

            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as CompleteListViewHolder
        }

        val model = mList[position]

        holder.parent.background = Utils.getHadithCollection(mContext)


        // Diacritics are stripped only when the setting is off; with translation on, the English
        // name follows on a new line.
        var name = model.name_ar.toString()
        if (!SettingsStore.getHadithFontDiacritics(mContext))
            name = Utils.getArabicWithoutDiacritics(name)

        if (SettingsStore.isHadithEngTranslation(mContext))
            holder.name.setText(name + "\n" + model.name_en)
        else
            holder.name.setText(name)

        holder.name.textSize = SettingsStore.getHadithFontSize(mContext).toFloat()
        // The font is applied before the bold or normal style, since the style call derives its
        // variant from the view's current typeface.
        val font = Utils.getFontStyleTafsir(mContext, SettingsStore.getHadithFontName(mContext))
        holder.name.typeface = font
        // The same number is passed as both extra spacing and multiplier; for a setting of 30,
        // getLineSpacing returns 2.0 and each argument becomes 1.6.
        holder.name.setLineSpacing(getLineSpacing(SettingsStore.getHadithLineSpacing(mContext).toFloat()) * 0.8f, getLineSpacing(SettingsStore.getHadithLineSpacing(mContext).toFloat()) * 0.8f)
        if (SettingsStore.getHadithFontBold(mContext))
            holder.name.setTypeface(holder.name.typeface, Typeface.BOLD)
        else
            holder.name.setTypeface(holder.name.typeface, Typeface.NORMAL)

        return view
    }

    // Maps the stored line-spacing setting to a spacing multiplier
    private fun getLineSpacing(progress: Float): Float {
        // Each 20 units of the setting add 1.0 to a base of 0.5.
        return (progress / 20f) + 0.5f
    }

    class CompleteListViewHolder(view: View) {

        var parent: ViewGroup = view.findViewById(R.id.parent)
        var name: TextView = view.findViewById(R.id.name)

    }
}
