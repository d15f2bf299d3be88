/*
 * Adapts a list of ThemeModel colour swatches, each drawn as a coloured box with a white tick on
 * the current choice. In day mode the tick follows each model's selected flag. In night mode the
 * tick marks only the position from Utils.getDarkThemePosition. Tapping a swatch turns night mode
 * off, stores the position, moves the selected flag there, redraws the list and broadcasts
 * "ThemeChanged" 200 ms later. The list is changed in place, so the caller's ThemeModel objects
 * see the new flags.
 */
package com.valnozo.Azan.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.valnozo.Azan.ThemeModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import java.util.ArrayList

class ColorThemeAdapter(private val mContext: Context, private val mList: ArrayList<ThemeModel>) : BaseAdapter() {
    private var mLayoutInflater: LayoutInflater

    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(pos: Int): Any {
        return mList[pos]
    }

    override fun getItemId(pos: Int): Long {
        // Item ids are just positions, so they are not stable if the list is reordered.
        return pos.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var myView = convertView
        val holder: CompleteListViewHolder
        // The holder is stored as the view tag on first inflation and read back when the view is
        // recycled, so each row view runs findViewById only once.
        if (myView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            myView = inflater.inflate(R.layout.color_theme_item, null)

            holder = CompleteListViewHolder(myView)
            myView.setTag(holder)

        } else
            holder = myView.getTag() as CompleteListViewHolder

        val item = mList[position]
        holder.colorView.setBackgroundResource(item.color)
        Utils.changeImageViewColor(mContext,holder.tick,R.color.white)

        // In night mode the selected flags are ignored, so the tick can sit on a different row
        // from the one marked selected.
        if (!SettingsStore.isNightMode(mContext)) {
            if (item.selected) {
                holder.tick.visibility  = View.VISIBLE
            } else {
                holder.tick.visibility  = View.GONE
            }
        } else {
            if (position == Utils.getDarkThemePosition()) {
                holder.tick.visibility  = View.VISIBLE
            } else {
                holder.tick.visibility  = View.GONE
            }
        }

        // A new listener is set on every bind, capturing the current position, so a recycled view
        // acts for the row it now shows.
        holder.colorView.setOnClickListener {
            Utils.clickEffect(holder.colorView)
            if (SettingsStore.isNightMode(mContext)) {
                SettingsStore.setNightMode(mContext,false)
            }
            SettingsStore.setSelectedThemePosition(mContext,position)
            // Every flag is cleared before one is set, which leaves exactly one selected item; for
            // an empty list the range 0..-1 runs no iterations.
            for (i in 0..mList.size - 1) {
                mList[i].selected = false
            }
            mList[position].selected = true
            notifyDataSetChanged()
            // Handler() binds to the looper of the calling thread, and the intent is sent 200 ms
            // after notifyDataSetChanged is called.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    mContext.sendBroadcast(Intent("ThemeChanged"))
                }
            }, 200)
        }

        return myView
    }

    /**
     * Caches the swatch container and the tick image for one row view.
     */
    class CompleteListViewHolder(view: View) {
        var colorView: ViewGroup
        var tick: ImageView

        init {
            colorView = view.findViewById(R.id.colorView)
            tick = view.findViewById(R.id.tickImg)
        }
    }

}
