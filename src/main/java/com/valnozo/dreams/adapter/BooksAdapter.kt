/*
 * Lists BookModel entries as a name and an on/off switch, where the switch flips a per-book flag
 * kept in SettingsStore. getView reuses rows through a holder in the tag and sets the switch from
 * model.on. The click listener then writes the flipped value to the store and reads it back into
 * the model, so the list and the store stay in step.
 */
package com.valnozo.dreams.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valnozo.R
import com.valnozo.dreams.model.BookModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.util.ArrayList

class BooksAdapter(
    private val mContext: Context, private val mList: ArrayList<BookModel>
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

            // With a null parent, the root layout params from dream_book_item are ignored.
            view = inflater.inflate(R.layout.dream_book_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CompleteListViewHolder
        }
        val model = mList[position]

        Utils.setSwitchStyleWithListener(mContext, holder.onOff)

        holder.bookName.text = model.name
        // Logs the id and state of every row each time it is bound.
        LogUtil.loge("bid: " + model.id + ", on: " + model.on)

        // The switch reflects model.on, and a click flips the stored SettingsStore value and
        // model.on with it, so model.on must match the store when the list is built.
        if (model.on) {
            holder.onOff.isChecked = true
        } else {
            holder.onOff.isChecked = false
        }

        // The listener is replaced on each bind so a recycled switch toggles only the book
        // currently shown.
        holder.onOff.setOnClickListener(View.OnClickListener {
            // The new value comes from the stored flag, not from the switch's checked state.
            SettingsStore.setDreamBookOn(mContext, model.id,
                !SettingsStore.isDreamBookOn(mContext, model.id))
            // Reading the flag back makes model.on equal what the store now holds. For example,
            // stored false becomes true, so model.on is true.
            model.on = SettingsStore.isDreamBookOn(mContext, model.id)
        })
        return view
    }

    class CompleteListViewHolder(view: View) {

        var bookName: TextView = view.findViewById(R.id.bookName)
        var onOff: SwitchCompat = view.findViewById(R.id.onOff)
    }
}
