/*
 * Shows the tafsir entries of DreamModel items as a book label and an HTML body, styled from the
 * "1" set of dream display settings in SettingsStore. Each bind looks up the book name, parses the
 * HTML, picks text sizes by whether the text is English, and applies one shared typeface, its bold
 * style and the line spacing. Rows are recycled through a holder in the view tag.
 */
package com.valnozo.dreams.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.valnozo.R
import com.valnozo.dreams.model.DreamModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class DreamTafsirAdapter(private val mContext: Context, private val mList: ArrayList<DreamModel>) : BaseAdapter(){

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

            view = inflater.inflate(R.layout.dream_tafsir_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val model = mList[position]

        holder.book.background = Utils.getCircularButton(mContext)
        // model.book is a 1-based index into the dreamBooks array: 1 picks the first name, and 0
        // or a value above the array size throws.
        holder.book.text = mContext.resources.getStringArray(R.array.dreamBooks)[model.book - 1]

        // From API 24 on, compact mode is used; older releases fall back to the legacy
        // one-argument parser.
        val htmlAsSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(model.tafsir, Html.FROM_HTML_MODE_COMPACT);
        } else {
            Html.fromHtml(model.tafsir);
        }
        holder.tafsir.text = htmlAsSpanned

        // English text gets a smaller size. With a stored size of 20, the book label gets (20+2)-6
        // = 16 and the body gets 20-6 = 14. Non-English text uses 20 for both.
        if (Utils.isEnglish(holder.book.text.toString())) {
            holder.book.textSize = (SettingsStore.getDreamsFontSize1(mContext).toInt() + 2).toFloat() - 6
        } else {
            holder.book.textSize = SettingsStore.getDreamsFontSize1(mContext).toFloat()
        }

        if (Utils.isEnglish(holder.tafsir.text.toString())) {
            holder.tafsir.textSize = SettingsStore.getDreamsFontSize1(mContext).toFloat() - 6
        } else {
            holder.tafsir.textSize = SettingsStore.getDreamsFontSize1(mContext).toFloat()
        }

        val typeface = Utils.getFontStyleTafsir(mContext, SettingsStore.getDreamsFontName1(mContext))
        holder.book.typeface = typeface
        holder.tafsir.typeface = typeface

        // The style is applied on top of the typeface set just above, so that assignment must come
        // first.
        if (SettingsStore.getDreamsFontBold1(mContext)) {
            holder.book.setTypeface(holder.book.typeface, Typeface.BOLD)
            holder.tafsir.setTypeface(holder.tafsir.typeface, Typeface.BOLD)
        } else {
            holder.book.setTypeface(holder.book.typeface, Typeface.NORMAL)
            holder.tafsir.setTypeface(holder.tafsir.typeface, Typeface.NORMAL)
        }

        val spacing: Float = getLineSpacing(SettingsStore.getDreamsLineSpacing1(mContext).toFloat())
        // The value is passed as both the extra spacing in pixels and the multiplier. With
        // progress 10, spacing is 1.0, so add is 0.8 px and mult is 0.8.
        holder.tafsir.setLineSpacing(spacing * 0.8f, spacing * 0.8f)

        // Inter-word justification exists only from API 26; older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.tafsir.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        return view
    }

    class CompleteListViewHolder(view: View) {

        var book: TextView = view.findViewById(R.id.book)
        var tafsir: TextView = view.findViewById(R.id.tafsir)
    }

    /**
     * Maps a progress value to a spacing factor: progress/20 + 0.5, so 0 gives 0.5 and 10 gives
     * 1.0.
     */
    private fun getLineSpacing(progress: Float): Float {
        return progress / 20F + 0.5F
    }
}
