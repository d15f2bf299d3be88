/*
 * Shows a list of zikr entries from an AzkarModel list, fetching each row's text and blessing
 * through AzkarDbHelper and caching the result by row position in azkarMap. Each row shows the
 * HTML text with the font, diacritics, bold and line-spacing choices from SettingsStore, plus a
 * counter of remaining repetitions: model.count minus the read count stored in SettingsStore. The
 * counter, reset and share buttons act on that stored count or the shown text. After the count or
 * reset buttons change the stored count, they call notifyDataSetChanged so that getView recomputes
 * every visible row.
 */
package com.valnozo.Azkar.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.valnozo.Azkar.database.AzkarDbHelper
import com.valnozo.R
import com.valnozo.model.AzkarDataModel
import com.valnozo.model.AzkarModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

/**
 * dbHelper may be null in the signature, but getView dereferences it with !! on every cache miss,
 * so it must be set whenever an uncached row is shown.
 */
class AzkarDetailAdapter(val mContext: Context, var mList: ArrayList<AzkarModel>, val dbHelper: AzkarDbHelper?) : BaseAdapter() {
    private val mLayoutInflater: LayoutInflater
    var digitTypeface = Utils.getFontStyleByName(mContext, "fonts/dsdigib.ttf")

    /**
     * The cache is cleared because its keys are positions, so old entries would otherwise bind the
     * old list's data to the new list's rows.
     */
    fun updateAzkarModels(list: ArrayList<AzkarModel>){
        mList = list
        azkarMap = HashMap()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    /**
     * Filled lazily in getView, so each position queries the database only once until the list is
     * replaced or a row is removed.
     */
    private var azkarMap = HashMap<Int, AzkarDataModel>()

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: CompleteListViewHolder
        // The holder travels in the view's tag, so recycled rows skip the findViewById lookups;
        // every property set below must therefore be set on every pass, or values from the
        // previous row remain.
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.azkar_detail_item, null)
            holder = CompleteListViewHolder(convertView)
            convertView.setTag(holder)
        } else holder = convertView.tag as CompleteListViewHolder

        val model = mList[position]

        holder.parent.background = Utils.getHomeBlockDrawable(mContext)

        val azkarData: AzkarDataModel
        if (azkarMap.containsKey(position))
            azkarData = azkarMap[position]!!
        else {
            azkarData = dbHelper!!.getZekrData(model.id)
            azkarMap[position] = azkarData
        }
        // An id of 0 means the zekr is missing from the database, so drop it from the list
        if (azkarData.id == 0) {
            LogUtil.loge("remove from list")
            // Removing here shifts every later row up by one, so the cached entries from this
            // position on are dropped with it.
            mList.removeAt(position)
            azkarMap.keys.removeAll { it >= position }
            notifyDataSetChanged()
            // The row comes back unbound; notifyDataSetChanged makes the list call getView again
            // with the shortened mList.
            return convertView
        }

        var zekr = azkarData.zekr

        if (!SettingsStore.getZekrFontDiacritics(mContext))
            zekr = Utils.getArabicWithoutDiacritics(zekr)
        val html: Spanned
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            html = Html.fromHtml(zekr, Html.FROM_HTML_MODE_COMPACT)
        else
            html = Html.fromHtml(zekr)

        holder.zekr.text = html
        holder.blessing.text = azkarData.blessing
        // Visibility is set in both branches because a recycled row may still be hidden from an
        // earlier entry with no blessing.
        if (azkarData.blessing.isEmpty())
            holder.blessing.visibility = View.GONE
        else
            holder.blessing.visibility = View.VISIBLE
        holder.count.text = Utils.getEnglishString(model.count.toString())
        // Row numbers are 1-based: position 0 shows "1".
        holder.zekrNo.text = Utils.getEnglishString((position + 1).toString())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.zekr.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            holder.blessing.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        holder.zekr.textSize = SettingsStore.getZekrFontSize(mContext).toFloat()
        val typeface = Utils.getFontStyleTafsir(mContext, SettingsStore.getZekrFontName(mContext))
        holder.zekr.typeface = typeface
        // Example: a stored setting of 10 gives 10/20 + 0.5 = 1.0, and 0.8 is then passed both as
        // extra spacing in pixels and as the multiplier.
        val spacing = getAzkarLineSpacing(SettingsStore.getAzkarLineSpacing(mContext).toFloat())
        holder.zekr.setLineSpacing(spacing * .8f, spacing * .8f)

        holder.blessing.typeface = typeface
        holder.blessing.setLineSpacing(spacing * .8f, spacing * .8f)

        // The style is applied on top of the font just assigned, so bold or normal follows the
        // chosen font.
        if (SettingsStore.getZekrFontBold(mContext)) {
            holder.zekr.setTypeface(holder.zekr.typeface, Typeface.BOLD)
            holder.blessing.setTypeface(holder.blessing.typeface, Typeface.BOLD)
        } else {
            holder.zekr.setTypeface(holder.zekr.typeface, Typeface.NORMAL)
            holder.blessing.setTypeface(holder.blessing.typeface, Typeface.NORMAL)
        }
        holder.count.typeface = digitTypeface
        holder.remCount.typeface = digitTypeface
        holder.zekrNo.typeface = digitTypeface

        // Example: count 33 with 10 read gives 23, shown as "023"; 0 means the zikr is complete
        // and the row switches to the read style below.
        val remainCount = model.count - SettingsStore.getZekrReadCount(mContext, model.catId, model.id)
        holder.remCount.text = Utils.getEnglishString(threeDigit(remainCount))

        if (remainCount != 0) {
            holder.countParent.background = Utils.getZekr(mContext)
            holder.count.setTextColor(mContext.resources.getColor(R.color.black))
            holder.remCount.setTextColor(mContext.resources.getColor(R.color.black))
            holder.zekrNo.setTextColor(mContext.resources.getColor(R.color.black))
            holder.share.setColorFilter(ContextCompat.getColor(mContext, R.color.black))
            holder.reset.setColorFilter(ContextCompat.getColor(mContext, R.color.black))
        } else {
            holder.countParent.background = Utils.getZekrRead(mContext)
            holder.count.setTextColor(mContext.resources.getColor(R.color.white))
            holder.remCount.setTextColor(mContext.resources.getColor(R.color.white))
            holder.zekrNo.setTextColor(mContext.resources.getColor(R.color.white))
            holder.share.setColorFilter(ContextCompat.getColor(mContext, R.color.white))
            holder.reset.setColorFilter(ContextCompat.getColor(mContext, R.color.white))
        }

        holder.countParent.setOnClickListener {
            Utils.clickEffect(holder.countParent)
            // The count is read again at click time rather than taken from this bind, and it is
            // capped at model.count, so extra taps on a finished zikr (count 3, read 3) leave it
            // at 3.
            var currentCount = SettingsStore.getZekrReadCount(mContext, model.catId, model.id)
            currentCount++
            if (currentCount > model.count)
                currentCount = model.count
            SettingsStore.setZekrReadCount(mContext, model.catId, model.id, currentCount)
            notifyDataSetChanged()
        }

        holder.reset.setOnClickListener {
            Utils.clickEffect(holder.reset)
            SettingsStore.setZekrReadCount(mContext, model.catId, model.id, 0)
            notifyDataSetChanged()
        }

        holder.share.setOnClickListener {
            Utils.clickEffect(holder.share)
            // Built from the displayed text, so it follows the diacritics setting and holds the
            // HTML as plain text.
            val shareText = holder.zekr.text.toString() + "\n\n" +
                    holder.blessing.text.toString() + "\n\n" +
                    mContext.resources.getString(R.string.contactUs) + ":" +
                    mContext.resources.getString(R.string.domain)
            // The cast requires that the adapter was built with an Activity context; any other
            // Context fails here when share is tapped.
            Utils.shareText(mContext as Activity, "", shareText)
        }

        return convertView
    }

    class CompleteListViewHolder(view: View) {
        var zekr = view.findViewById(R.id.zekr) as TextView
        var blessing = view.findViewById(R.id.blessing) as TextView

        var count = view.findViewById(R.id.count) as TextView
        var remCount = view.findViewById(R.id.readCount) as TextView
        var zekrNo = view.findViewById(R.id.zekrNo) as TextView
        var share = view.findViewById(R.id.share) as ImageView
        var reset = view.findViewById(R.id.reset) as ImageView
        var countParent = view.findViewById(R.id.countParent) as ViewGroup

        var parent = view.findViewById(R.id.parent) as ViewGroup
    }

    /**
     * Pads with zeros to at least three characters: 5 gives "005", 1234 stays "1234".
     */
    fun threeDigit(number: Int): String {
        return String.format("%03d", number)
    }

    /**
     * Maps the setting linearly: 0 gives 0.5, 20 gives 1.5.
     */
    private fun getAzkarLineSpacing(progress: Float): Float {
        return progress.div(20) + 0.5f
    }

    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
