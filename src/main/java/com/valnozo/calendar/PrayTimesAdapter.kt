/*
 * Fills a list of prayer-time rows from PrayTimesModel entries, one row per entry. Row 0 is always
 * drawn as a column-title row from string resources, and only its title is taken from the model.
 * Rows alternate background and text colour by even or odd position. Dates and times are split
 * onto two lines, with text sizes chosen by orientation and, in portrait, by language.
 * showHeaderFooter and hideHeaderFooter flip a shared flag that getView reads to show a header on
 * the first row and a footer on the last.
 */
package com.valnozo.calendar

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

/**
 * The list is held by reference, and getCount reads its size on every call, so callers that change
 * it must call notifyDataSetChanged themselves.
 */
class PrayTimesAdapter(
    private val mContext: Context,
    private val mList: ArrayList<PrayTimesModel>,
) :
    BaseAdapter() {
    /**
     * Starts false, so no header or footer appears until showHeaderFooter is called.
     */
    private var showHeaderFooter = false

    private val mLayoutInflater: LayoutInflater = mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Redrawing after setting the flag makes visible rows run getView again, which reapplies
     * header and footer visibility.
     */
    fun showHeaderFooter() {
        showHeaderFooter = true
        notifyDataSetChanged()
    }

    fun hideHeaderFooter() {
        showHeaderFooter = false
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    /**
     * The id is just the position, so ids are not stable when entries are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val holder: CompleteListViewHolder
        // A recycled row keeps its holder in the tag, so the findViewById lookups run only once
        // per inflated view.
        if (convertView == null) {
            rowView = (mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.pray_times_item,
                null
            )
            holder = CompleteListViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as CompleteListViewHolder
        }
        val data = mList[position]
        // Row 0 is even, so it takes the primary-background style. Both branches set all nine text
        // views because a recycled view keeps the colours of whatever row it showed before.
        if (position % 2 == 0) {
            holder.parent.background = Utils.getPrimaryBackground(mContext)
            Utils.setTintTextColor(mContext, holder.day)
            Utils.setTintTextColor(mContext, holder.gregorian)
            Utils.setTintTextColor(mContext, holder.hijri)
            Utils.setTintTextColor(mContext, holder.fajr)
            Utils.setTintTextColor(mContext, holder.sunrise)
            Utils.setTintTextColor(mContext, holder.dhur)
            Utils.setTintTextColor(mContext, holder.asr)
            Utils.setTintTextColor(mContext, holder.magrib)
            Utils.setTintTextColor(mContext, holder.isha)
        } else {
            holder.parent.background = Utils.getViewBackground(mContext)
            Utils.setPrimaryTextColor(mContext, holder.day)
            Utils.setPrimaryTextColor(mContext, holder.gregorian)
            Utils.setPrimaryTextColor(mContext, holder.hijri)
            Utils.setPrimaryTextColor(mContext, holder.fajr)
            Utils.setPrimaryTextColor(mContext, holder.sunrise)
            Utils.setPrimaryTextColor(mContext, holder.dhur)
            Utils.setPrimaryTextColor(mContext, holder.asr)
            Utils.setPrimaryTextColor(mContext, holder.magrib)
            Utils.setPrimaryTextColor(mContext, holder.isha)
        }
        // The model's day and time fields at position 0 are ignored, so mList[0] acts as a header
        // entry rather than a day.
        if (position == 0) {
            holder.day.text = mContext.resources.getString(R.string.day)
            holder.gregorian.text = mContext.resources.getString(R.string.gre)
            holder.hijri.text = mContext.resources.getString(R.string.hijri)
            holder.fajr.text = mContext.resources.getString(R.string.Fajr)
            holder.sunrise.text = mContext.resources.getString(R.string.Sunrise)
            holder.dhur.text = mContext.resources.getString(R.string.Dhuhr)
            holder.asr.text = mContext.resources.getString(R.string.Asr)
            holder.magrib.text = mContext.resources.getString(R.string.Maghrib)
            holder.isha.text = mContext.resources.getString(R.string.Isha)
            // Both branches set all four sizes so a recycled row never keeps a size from its
            // previous use.
            if (mContext.resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                holder.hijri.textSize = 12f
                holder.sunrise.textSize = 10f
                holder.dhur.textSize = 11f
                holder.magrib.textSize = 10f
            } else {
                holder.hijri.textSize = 14f
                holder.sunrise.textSize = 14f
                holder.dhur.textSize = 14f
                holder.magrib.textSize = 14f
            }
        } else {
            holder.day.text = data.day
            // split always returns at least one element, so gre[0] exists. For a value "A B C",
            // the cell shows "A" on one line and " B C" on the next, keeping the leading space.
            val gre = data.greDate.split(" ").toTypedArray()
            // replaceFirst removes only the leading first word, so a first word that repeats later
            // in the date stays in the rest.
            holder.gregorian.text = gre[0] + "\n" + data.greDate.replaceFirst(gre[0], "")
            // In English portrait mode hijri[1] is read below, so hijriDate must contain at least
            // one space there.
            val hijri = data.hijriDate.split(" ").toTypedArray()
            holder.hijri.text = Utils.getLocaleString(
                mContext,
                hijri[0] + "\n" + data.hijriDate.replaceFirst(hijri[0], "")
            )
            // Spaces are turned into line breaks after localisation, so a time such as "05:10 AM"
            // shows "05:10" above "AM".
            holder.fajr.text =
                Utils.getLocaleString(mContext, data.fajrTime).replace(" ", "\n")
            holder.sunrise.text =
                Utils.getLocaleString(mContext, data.sunriseTime).replace(" ", "\n")
            holder.dhur.text =
                Utils.getLocaleString(mContext, data.dhurTime).replace(" ", "\n")
            holder.asr.text = Utils.getLocaleString(mContext, data.asrTime).replace(" ", "\n")
            holder.magrib.text =
                Utils.getLocaleString(mContext, data.magribTime).replace(" ", "\n")
            holder.isha.text = Utils.getLocaleString(mContext, data.ishaTime).replace(" ", "\n")
            if (mContext.resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                // In English, the hijri size depends on the second word of the date: a 7-letter
                // word gives 8f, and a 6-letter one gives 9f. Other languages use 10f for both
                // date cells.
                if (SettingsStore.getLanguage(mContext) == Constants.en) {
                    holder.gregorian.textSize = 12f
                    if (hijri[1].length > 6) {
                        holder.hijri.textSize = 8f
                    } else {
                        holder.hijri.textSize = 9f
                    }
                } else {
                    holder.gregorian.textSize = 10f
                    holder.hijri.textSize = 10f
                }
                // These three sizes apply in portrait whatever the language.
                holder.sunrise.textSize = 12f
                holder.dhur.textSize = 12f
                holder.magrib.textSize = 12f
            } else {
                holder.gregorian.textSize = 14f
                holder.hijri.textSize = 12f
                holder.sunrise.textSize = 14f
                holder.dhur.textSize = 14f
                holder.magrib.textSize = 14f
            }
        }
        // Visibility is set on every path because a recycled row may still have its header or
        // footer showing.
        if (!showHeaderFooter) {
            holder.header.visibility = View.GONE
            holder.footer.visibility = View.GONE
        } else {
            // With a single entry, position 0 takes the header branch, so the footer is never
            // shown.
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.footer.visibility = View.GONE
                holder.headerTitle.text = data.title
            } else if (position == mList.size - 1) {
                holder.footer.visibility = View.VISIBLE
                holder.header.visibility = View.GONE
            } else {
                holder.header.visibility = View.GONE
                holder.footer.visibility = View.GONE
            }
        }
        return rowView
    }

    /**
     * Each property is declared non-null, so constructing a holder throws if pray_times_item lacks
     * any of these ids.
     */
    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var header: ViewGroup = view.findViewById(R.id.calendarHeader)
        var headerTitle: TextView = view.findViewById(R.id.calendarHeaderTitle)
        var footer: ViewGroup = view.findViewById(R.id.calendarFooter)
        var day: TextView = view.findViewById(R.id.day)
        var gregorian: TextView = view.findViewById(R.id.gregorian)
        var hijri: TextView = view.findViewById(R.id.hijri)
        var fajr: TextView = view.findViewById(R.id.fajr)
        var sunrise: TextView = view.findViewById(R.id.sunrise)
        var dhur: TextView = view.findViewById(R.id.dhur)
        var asr: TextView = view.findViewById(R.id.asr)
        var magrib: TextView = view.findViewById(R.id.magrib)
        var isha: TextView = view.findViewById(R.id.isha)
    }
}
