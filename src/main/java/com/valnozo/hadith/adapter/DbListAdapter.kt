/*
 * Lists database files with their name, size and version, and lets the user delete each one from
 * its row. Deleting removes the file from disk and the entry from the backing list, then redraws
 * the list. Rows reuse a holder stored in the view tag.
 */
package com.valnozo.hadith.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import com.valnozo.R
import com.valnozo.hadith.model.DbListModel

import java.io.File
import java.util.ArrayList

class DbListAdapter(val mContext: Context, val mList: ArrayList<DbListModel>) : BaseAdapter() {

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

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: CompleteListViewHolder


        if (view == null) {
            view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.sunnab_db_item, null)

            holder = CompleteListViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as CompleteListViewHolder
        }

        val model = mList[position]

        holder.dbName.text = model.dbName
        holder.dbSize.text = model.dbSize
        // The version label is a localized prefix from R.string.ver followed by ": " and the
        // stored version text.
        holder.dbVersion.text = mContext.resources.getString(R.string.ver) + ": " + model.dbVersion


        // The listener is reattached on every bind so that it captures the model and position
        // currently shown in this possibly recycled row.
        holder.delete.setOnClickListener {
            // The file is deleted only if it exists; either way the entry still leaves the list.
            if (File(model.filePath).exists()) {
                File(model.filePath).delete()
            }
            // Removing by index shifts every later entry down by one, and notifyDataSetChanged
            // rebinds the rows so their listeners pick up the new positions.
            mList.removeAt(position)
            notifyDataSetChanged()
        }

        return view
    }

    class CompleteListViewHolder(view: View) {

        var dbName: TextView = view.findViewById(R.id.dbName)
        var dbSize: TextView = view.findViewById(R.id.dbSize)
        var dbVersion: TextView = view.findViewById(R.id.dbVersion)
        var delete: Button = view.findViewById(R.id.delete)

    }
}
