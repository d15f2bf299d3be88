/*
 * Binds hadith book records to list rows, each showing the book's Arabic name, optionally without
 * diacritics and with its English name on a second line, plus its book number. Each bind rereads
 * the hadith display settings from SettingsStore, so font, size, spacing, weight and translation
 * changes show on the next redraw. A holder is built once per inflated row and kept in the view's
 * tag.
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
import com.valnozo.hadith.model.DbBookModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class BooksAdapter(val mContext: Context, val mList: ArrayList<DbBookModel>) : BaseAdapter() {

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
     * Recycled rows keep whatever the previous bind set, so every styled property is assigned on
     * each call, including the normal-weight branch.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: CompleteListViewHolder


        if (view == null) {
            view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.hadith_book_item, null)

            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as CompleteListViewHolder
        }

        val model = mList[position]

        holder.parent.background = Utils.getHadithCollection(mContext)


        // Starts from name_ar, and passes it through Utils.getArabicWithoutDiacritics only when
        // the diacritics setting is off.
        var name: CharSequence = model.name_ar.toString()
        if (!SettingsStore.getHadithFontDiacritics(mContext))
            name = Utils.getArabicWithoutDiacritics(name.toString())

        if (SettingsStore.isHadithEngTranslation(mContext))
            holder.name.setText(name.toString() + "\n" + model.name_en)
        else
            holder.name.setText(name.toString())


        holder.name.textSize = SettingsStore.getHadithFontSize(mContext).toFloat()
        // The base font goes on first because setTypeface(typeface, style) builds the bold or
        // normal variant from the typeface already on the view.
        val font = Utils.getFontStyleTafsir(mContext, SettingsStore.getHadithFontName(mContext))
        holder.name.typeface = font
        // Both the extra spacing and the multiplier get the same value: a stored setting of 10
        // maps to 1.0 and then 0.8 for each argument.
        holder.name.setLineSpacing(getLineSpacing(SettingsStore.getHadithLineSpacing(mContext).toFloat()) * 0.8f, getLineSpacing(SettingsStore.getHadithLineSpacing(mContext).toFloat()) * 0.8f)
        if (SettingsStore.getHadithFontBold(mContext))
            holder.name.setTypeface(holder.name.typeface, Typeface.BOLD)
        else
            holder.name.setTypeface(holder.name.typeface, Typeface.NORMAL)

        holder.count.text = Utils.getLocaleString(mContext, model.book_num)

        return view
    }

    // Maps the stored line-spacing setting to a spacing multiplier
    private fun getLineSpacing(progress: Float): Float {
        // Linear: a setting of 0 gives 0.5, 10 gives 1.0 and 20 gives 1.5.
        return (progress / 20f) + 0.5f
    }

    class CompleteListViewHolder(view: View) {

        var parent: ViewGroup = view.findViewById(R.id.parent)
        var name: TextView = view.findViewById(R.id.name)
        var count: TextView = view.findViewById(R.id.count)

    }
}
