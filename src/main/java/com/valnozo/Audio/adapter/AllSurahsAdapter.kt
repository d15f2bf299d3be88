/*
 * Presents one reciter's surahs as list rows, each showing the surah's number and name, a favorite
 * heart, and download controls whose state lives in the SurahModel items. getView binds a row from
 * its model and installs click handlers that edit that model and call notifyDataSetChanged, which
 * redraws the list. The host activity reports download events by url through onQueued,
 * downloadProgress, downloadSuccess and downloadError. Each of these finds the row whose url,
 * built from the current reciterFolder and the row's surahNo, equals the given url, and updates
 * it. Favorites are saved per reciter folder in SettingsStore as a comma-separated list of surah
 * numbers.
 */
package com.valnozo.Audio.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.valnozo.Audio.AudioHome
import com.valnozo.Audio.model.SurahModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.io.File
import java.util.ArrayList

/**
 * surahNo is the surah whose row gets the colorPrimaryDark highlight, and it is also the row that
 * updateHeart changes.
 */
class AllSurahsAdapter(
    val mContext: Context,
    var mList: ArrayList<SurahModel>,
    var reciterFolder: String,
    var surahNo: Int
) : BaseAdapter() {
    /**
     * Set once in init; getView gets its own inflater and does not read this field.
     */
    private val mLayoutInflater: LayoutInflater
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
     * Rebinds every part of the row, including all visibilities, backgrounds and listeners,
     * because a recycled view still carries the state of the row it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        val holder: CompleteListViewHolder
        // The holder stored in the view's tag lets a recycled row skip the findViewById lookups.
        if (convertView == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.audio_surahs_item, null)
            holder = CompleteListViewHolder(convertView!!)
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as CompleteListViewHolder
        }
        val audioModel: SurahModel = mList[position]
        // The surah number is passed through Utils.getLocaleString, so it is shown in the digits
        // of the app's locale.
        holder.count.text = Utils.getLocaleString(mContext, audioModel.surahNo.toString())
        holder.surahName.text = audioModel.surahName.replace("\n", "")
        // Both branches set an image, so a recycled view never keeps the previous row's heart
        // icon.
        if (audioModel.heart) holder.heart.setImageResource(R.drawable.heart_fill) else holder.heart.setImageResource(
            R.drawable.heart_empty
        )
        // Sets a first guess at the buttons; the downloading block below sets these same views
        // again.
        if (audioModel.downloaded) {
            holder.removeDownload.visibility = View.VISIBLE
            holder.download.visibility = View.GONE
        } else {
            holder.download.visibility = View.VISIBLE
            holder.removeDownload.visibility = View.GONE
        }
        Utils.setIconColor(mContext, holder.heart)
        Utils.setIconColor(mContext, holder.download)
        Utils.setIconColor(mContext, holder.cancelDownload)
        Utils.setIconColor(mContext, holder.removeDownload)
        holder.removeDownload.background = Utils.getIconColorCircle(mContext)
        holder.downloadProgress.progressDrawable = Utils.getRoundProgress(mContext)
        // Only the row whose surahNo equals the adapter's surahNo gets the highlight; every other
        // row is reset to transparent, which clears any highlight left on a recycled view.
        if (audioModel.surahNo == surahNo) {
            holder.parent.setBackgroundColor(
                Utils.getColorFromAttr(
                    mContext,
                    R.attr.colorPrimaryDark
                )
            )
            holder.downloadPanel.setBackgroundColor(
                Utils.getColorFromAttr(
                    mContext,
                    R.attr.colorPrimaryDark
                )
            )
        } else {
            holder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
            holder.downloadPanel.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
        }
        // The listener captures this bind's position and model, and stays valid because each
        // notifyDataSetChanged rebinds the rows and replaces it.
        holder.heart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.clickEffect(holder.heart)
                // Unhearting rebuilds the saved list from every row still hearted, each number
                // followed by a comma. For example, hearts on surahs 2 and 5 give "2,5,".
                if (audioModel.heart) {
                    mList[position].heart = false
                    var favorites: String = ""
                    for (x in mList) if (x.heart) favorites = "$favorites${x.surahNo},"
                    SettingsStore.setAudioFavoriteSurahs(mContext, reciterFolder, favorites)
                    notifyDataSetChanged()
                    (mContext as AudioHome).refreshCurrentReciterHearts()
                } else {
                    // Hearting appends to the saved string rather than rebuilding it; the !!
                    // throws if SettingsStore returns null.
                    mList[position].heart = true
                    var favorites: String =
                        SettingsStore.getAudioFavoriteSurahs(mContext, reciterFolder)!!
                    favorites = favorites + "," + audioModel.surahNo
                    SettingsStore.setAudioFavoriteSurahs(mContext, reciterFolder, favorites)
                    notifyDataSetChanged()
                    (mContext as AudioHome).refreshCurrentReciterHearts()
                }
            }
        })


        /* Downloading part */if (audioModel.downloading && audioModel.downloadPercentage < 100) {
            // A download is active and below 100, so cancel replaces both download and remove.
            holder.download.visibility = View.GONE
            holder.removeDownload.visibility = View.GONE
            holder.cancelDownload.visibility = View.VISIBLE
            // The progress panel stays hidden until the first nonzero percentage arrives. At 42 it
            // shows the bar at 42, the text "42%" in locale digits, and the time left, or the
            // loading string while that is empty.
            if (audioModel.downloadPercentage == 0) {
                holder.downloadPanel.visibility = View.GONE
            } else {
                holder.downloadPanel.visibility = View.VISIBLE
                holder.downloadProgress.progress = audioModel.downloadPercentage
                holder.percentage.text =
                    Utils.getLocaleString(mContext, audioModel.downloadPercentage.toString() + "%")
                if (audioModel.downloadTimeLeft.isEmpty()) holder.timeLeft.text =
                    mContext.resources.getString(R.string.loading) else holder.timeLeft.text =
                    audioModel.downloadTimeLeft
            }
        } else {
            if (audioModel.downloaded) {
                holder.download.visibility = View.GONE
                holder.removeDownload.visibility = View.VISIBLE
            } else {
                holder.download.visibility = View.VISIBLE
                holder.removeDownload.visibility = View.GONE
            }
            holder.downloadPanel.visibility = View.GONE
            holder.cancelDownload.visibility = View.GONE
        }
        // Hands the url and target file path to AudioHome.startDownload, then marks the row as
        // downloading at 0 percent so the cancel button appears at once.
        holder.download.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.clickEffect(holder.download)
                (mContext as AudioHome).startDownload(
                    Utils.getAudioUrl(
                        reciterFolder,
                        audioModel.surahNo
                    ), Utils.getFilePath(reciterFolder, audioModel.surahNo)
                )
                mList[position].downloaded = false
                mList[position].downloading = true
                mList[position].downloadPercentage = 0
                notifyDataSetChanged()
            }
        })
        // Deletes only after the user confirms the popup; the file path comes from the same
        // reciterFolder and surahNo that were used to download it.
        holder.removeDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.clickEffect(holder.removeDownload)
                val activity = mContext as Activity
                val title: String = activity.resources.getString(R.string.delete)
                val msg: String = activity.resources.getString(R.string.delete1)
                Utils.showAlertPopup(activity, title, msg, object : Utils.AlertPopup {
                    override fun positive(dialog: DialogInterface) {
                        dialog.dismiss()
                        val file =
                            File(Utils.getFilePath(reciterFolder, audioModel.surahNo))
                        if (file.exists()) file.delete()
                        mList[position].downloaded = false
                        notifyDataSetChanged()
                    }

                    override fun negative(dialog: DialogInterface) {
                        dialog.dismiss()
                    }
                })
            }
        })
        // Sends a broadcast with action "CancelDownload" and the row's url, deletes any partial
        // file, and resets the row to not downloaded.
        holder.cancelDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.clickEffect(holder.cancelDownload)
                val intent = Intent("CancelDownload")
                intent.putExtra(
                    "url",
                    Utils.getAudioUrl(reciterFolder, audioModel.surahNo)
                )
                mContext.sendBroadcast(intent)
                val file = File(Utils.getFilePath(reciterFolder, audioModel.surahNo))
                if (file.exists()) file.delete()
                mList[position].downloaded = false
                mList[position].downloading = false
                mList[position].downloadPercentage = 0
                notifyDataSetChanged()
            }
        })
        return convertView
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up at the next
     * redraw.
     */
    val data: ArrayList<SurahModel>
        get() = mList

    /**
     * Swaps in a new list, reciter and highlighted surah together; url matching in the callbacks
     * below uses the new reciterFolder from then on.
     */
    fun update(models: ArrayList<SurahModel>, reciterFolder: String, surahNo: Int) {
        mList = models
        this.reciterFolder = reciterFolder
        this.surahNo = surahNo
        notifyDataSetChanged()
    }

    /**
     * Marks every row that is not yet downloaded as downloading at 0 percent. It changes only row
     * state and starts no transfer itself.
     */
    fun downloadAll() {
        var pos = -1
        for (x in mList) {
            pos++
            if (!x.downloaded) {
                mList[pos].downloaded = false
                mList[pos].downloading = true
                mList[pos].downloadPercentage = 0
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Each url callback stops at the first matching row. If no row matches, nothing changes, but
     * the list is still redrawn.
     */
    fun onQueued(url: String) {
        var pos = -1
        for (x in mList) {
            pos++
            if (url == Utils.getAudioUrl(reciterFolder, x.surahNo)) {
                mList[pos].downloaded = false
                mList[pos].downloading = true
                mList[pos].downloadPercentage = 0
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * percentage must be an integer string, because toInt throws NumberFormatException otherwise.
     * A value of 100 or more ends the downloading display in getView, and the row then falls back
     * to the downloaded flag, which this method sets to false.
     */
    fun downloadProgress(url: String, percentage: String, timeLeft: String) {
        var pos = -1
        for (x in mList) {
            pos++
            if (url == Utils.getAudioUrl(reciterFolder, x.surahNo)) {
                mList[pos].downloaded = false
                mList[pos].downloading = true
                mList[pos].downloadPercentage = percentage.toInt()
                mList[pos].downloadTimeLeft = timeLeft
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Setting downloaded and clearing downloading makes getView show the remove button and hide
     * the progress panel.
     */
    fun downloadSuccess(url: String) {
        var pos = -1
        for (x in mList) {
            pos++
            if (url == Utils.getAudioUrl(reciterFolder, x.surahNo)) {
                mList[pos].downloaded = true
                mList[pos].downloading = false
                mList[pos].downloadPercentage = 100
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Leaves downloaded as it was, so the row goes back to showing the download button if it was
     * not downloaded before.
     */
    fun downloadError(url: String) {
        var pos = -1
        for (x in mList) {
            pos++
            if (url == Utils.getAudioUrl(reciterFolder, x.surahNo)) {
                mList[pos].downloading = false
                mList[pos].downloadPercentage = 0
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Takes no surah argument and changes only the row matching the adapter's surahNo, the
     * highlighted one.
     */
    fun updateHeart(heart: Boolean) {
        var pos = -1
        for (x in mList) {
            pos++
            if (x.surahNo == surahNo) {
                mList[pos].heart = heart
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Holds the row's child views, found once when the row is inflated, so getView can reach them
     * without searching the view tree again.
     */
    class CompleteListViewHolder(view: View) {
        var parent: ViewGroup
        var count: TextView
        var surahName: TextView
        var heart: ImageView
        var download: ImageView
        var removeDownload: ImageView
        var cancelDownload: ImageView
        var downloadPanel: ViewGroup
        var downloadProgress: ProgressBar
        var percentage: TextView
        var timeLeft: TextView

        init {
            parent = view.findViewById<ViewGroup>(R.id.parent)
            count = view.findViewById<TextView>(R.id.count)
            surahName = view.findViewById<TextView>(R.id.surahName)
            heart = view.findViewById<ImageView>(R.id.heart)
            download = view.findViewById<ImageView>(R.id.download)
            removeDownload = view.findViewById<ImageView>(R.id.removeDownload)
            cancelDownload = view.findViewById<ImageView>(R.id.cancelDownload)
            downloadPanel = view.findViewById<ViewGroup>(R.id.downloadPanel)
            downloadProgress = view.findViewById<ProgressBar>(R.id.downloadProgress)
            percentage = view.findViewById<TextView>(R.id.percentage)
            timeLeft = view.findViewById<TextView>(R.id.timeLeft)
        }
    }

    /**
     * Requires a context that can supply the layout inflater service.
     */
    init {
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
