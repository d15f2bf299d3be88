/*
 * Binds a list of EventsModel entries to calendar rows through BaseAdapter. getView recycles rows
 * via CompleteListViewHolder, turns position 0 into a column-label row, alternates two colour
 * schemes by row parity and gives upcoming events an accent border. The showHeaderFooter flag, set
 * by the two public toggles, decides whether the first row shows an extended header titled with
 * the Hijri year and the last row an extended footer.
 */
package com.valnozo.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.valnozo.R
import com.valnozo.util.Utils

class EventsAdapter(private val mContext: Context, private val mList: ArrayList<EventsModel>) : BaseAdapter() {
    private var showHeaderFooter = false
    private var mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Setting the flag alone would not redraw existing rows; notifyDataSetChanged makes the list
     * bind visible positions again.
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
     * The row index serves as the id, so ids shift when items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: CompleteListViewHolder
        // A fresh view stores its holder in tag and a reused view reads it back, so the
        // findViewById lookups run once per inflated view.
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.calendar_events_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CompleteListViewHolder
        }
        val model = mList[position]
        // Read even for row 0, so the first model's hijriYear titles the extended header.
        val hijriYear = model.hijriYear
        val eventName: String
        val hijriDate: String
        val greDate: String
        // The first row doubles as the column header
        if (position == 0) {
            // Row 0's own event name and dates are never shown, because these labels replace them.
            eventName = mContext.resources.getString(R.string.event)
            greDate = mContext.resources.getString(R.string.gregorian)
            hijriDate = mContext.resources.getString(R.string.hijri)
        } else {
            eventName = model.eventName
            hijriDate = model.hijriDate
            greDate = model.greDate
        }

        // Check if this is an upcoming event
        val isUpcoming = model.upcoming

        // Positions 0, 2, 4 use the primary background with tinted text and 1, 3, 5 use the view
        // background with primary text; upcoming rows swap in the accent-border variant of that
        // palette.
        if (position % 2 == 0) {
            // Even rows: primary styling
            if (isUpcoming) {
                holder.itemParent.background = Utils.getPrimaryAccentBorder(mContext)
            } else {
                holder.itemParent.background = Utils.getPrimaryBackground(mContext)
            }
            Utils.setTintTextColor(mContext, holder.event)
            Utils.setTintTextColor(mContext, holder.gregorian)
            Utils.setTintTextColor(mContext, holder.hijri)
        } else {
            if (isUpcoming) {
                holder.itemParent.background = Utils.getViewAccentBorder(mContext)
            } else {
                holder.itemParent.background = Utils.getViewBackground(mContext)
            }
            Utils.setPrimaryTextColor(mContext, holder.event)
            Utils.setPrimaryTextColor(mContext, holder.gregorian)
            Utils.setPrimaryTextColor(mContext, holder.hijri)
        }
        holder.event.text = eventName
        holder.gregorian.text = greDate
        holder.hijri.text = hijriDate
        // Every branch sets both header and footer visibility, since a recycled view may still
        // show either from its previous position.
        if (!showHeaderFooter) {
            holder.header.visibility = View.GONE
            holder.footer.visibility = View.GONE
        } else if (position == 0) {
            // extended header
            holder.header.visibility = View.VISIBLE
            holder.footer.visibility = View.GONE
            holder.headerTitle.text = hijriYear
        } else {
            // Checked only after position 0, so a one-item list shows the header but no footer.
            if (position == mList.size - 1) {
                // extended footer
                holder.footer.visibility = View.VISIBLE
                holder.header.visibility = View.GONE
            } else {
                holder.header.visibility = View.GONE
                holder.footer.visibility = View.GONE
            }
        }
        return view
    }

    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var itemParent: ViewGroup = view.findViewById(R.id.itemParent)
        var header: ViewGroup = view.findViewById(R.id.calendarHeader)
        var headerTitle: TextView = view.findViewById(R.id.calendarHeaderTitle)
        var footer: ViewGroup = view.findViewById(R.id.calendarFooter)
        var event: TextView = view.findViewById(R.id.event)
        var hijri: TextView = view.findViewById(R.id.hijri)
        var gregorian: TextView = view.findViewById(R.id.gregorian)
    }
}
