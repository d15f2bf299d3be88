/*
 * Binds a list of azan audio entries to list rows and lets the user preview, download, cancel,
 * remove and select them. getView reads each model's flags to decide which row controls to show,
 * then wires click handlers that change the shared mList and call notifyDataSetChanged, so every
 * visible row is rebuilt from the new flags. Download events arrive through onQueued,
 * downloadProgress, downloadSuccess and downloadError, and each rewrites the download flags of the
 * first entry whose url matches. Preview playback uses one MediaPlayer kept in the companion
 * object, which all adapter instances share, and playSound stops the previous player before
 * creating a new one. Selecting a row saves its category and file path in SettingsStore under the
 * prayer the adapter was built for.
 */
package com.valnozo.Azan.adapter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.valnozo.Azan.AzanAudioModel
import com.valnozo.Azan.AzanVoices
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * mContext must be an Activity for the permission request and an AzanVoices for starting
 * downloads, because the click handlers cast it to both types.
 */
class AzanAudioAdapter(
    val mContext: Context,
    var mList: ArrayList<AzanAudioModel>,
    val prayer: Int,// Fajr=0, Dhur=1, Asr=2, Magrib=3, Isha=4
    val cat: Int// includedInApp=0, System=1, Downloaded=2
) : BaseAdapter() {

    /**
     * Looks up each row's child views once per inflated row and is kept in the row's tag, so
     * recycled rows reuse these references.
     */
    class CompleteListViewHolder(view: View) {
        var tick: ViewGroup = view.findViewById(R.id.tick)
        var tickImg: ImageView = view.findViewById(R.id.tickImg)
        var name: TextView = view.findViewById(R.id.name)
        var playPause: ImageView = view.findViewById(R.id.playPause)
        var download: ImageView = view.findViewById(R.id.download)
        var remove: ViewGroup = view.findViewById(R.id.removeDownload)
        var removeDownloadImg: ImageView = view.findViewById(R.id.removeDownloadImg)
        var cancelDownload: ImageView = view.findViewById(R.id.cancelDownload)
        var downloadPanel: ViewGroup = view.findViewById(R.id.downloadPanel)
        var downloadProgress: ProgressBar = view.findViewById(R.id.downloadProgress)
        var percentage: TextView = view.findViewById(R.id.percentage)
        var timeLeft: TextView = view.findViewById(R.id.timeLeft)
    }


    // 0 member variable for layout inflater
    private val mLayoutInflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // [01] return count
    override fun getCount() = mList.size

    // [02] return item by position
    override fun getItem(pos: Int): Any = mList[pos]

    // [03] return item id by position
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Builds one row from mList[position]. The click listeners capture both item and position, so
     * they act on the entry that was bound most recently to this row view.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view: View? = convertView
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The null parent means the layout is inflated without the parent's layout params,
            // which is why InflateParams is suppressed.
            view = inflater.inflate(R.layout.azan_voices_item, null)
            view!!.tag = CompleteListViewHolder(view)
        }
        // Only this method inflates rows and sets their tag, so a recycled convertView always
        // carries a CompleteListViewHolder.
        val viewHolder: CompleteListViewHolder = view.tag as CompleteListViewHolder
        val item: AzanAudioModel = mList[position]

        // set theme color
        Utils.setIconColor(mContext, viewHolder.playPause)
        // Theme drawables and colors are applied again on every bind, so recycled rows pick up the
        // current theme.
        viewHolder.tick.background = Utils.getRadioButtonBorder(mContext)
        viewHolder.tickImg.background = Utils.getRadioButtonCircle(mContext)
        Utils.setIconColor(mContext, viewHolder.download)
        Utils.setIconColor(mContext, viewHolder.cancelDownload)
        Utils.setIconColor(mContext, viewHolder.removeDownloadImg)
        viewHolder.remove.background = Utils.getIconColorCircle(mContext)
        viewHolder.downloadProgress.progressDrawable = Utils.getRoundProgress(mContext)

        // data set on views
        viewHolder.name.text = item.name

        // set selection tick
        if (item.selected) {
            viewHolder.tickImg.visibility = View.VISIBLE
        } else {
            viewHolder.tickImg.visibility = View.GONE
        }

        // set play pause icon
        if (!item.isPlaying) {
            viewHolder.playPause.setImageResource(R.drawable.play)
        } else {
            viewHolder.playPause.setImageResource(R.drawable.pause)
        }

        // hide download btn for included in app
        when (cat) {
            // Category 0 shows only the tick and play controls, with no download or remove
            // actions.
            0 -> {
                viewHolder.download.visibility = View.GONE
                viewHolder.remove.visibility = View.GONE
                viewHolder.cancelDownload.visibility = View.GONE
                viewHolder.downloadPanel.visibility = View.GONE
            }

            // Category 1 always shows remove, which drops the entry from the saved list of local
            // paths.
            1 -> {
                viewHolder.download.visibility = View.GONE
                viewHolder.remove.visibility = View.VISIBLE
                viewHolder.cancelDownload.visibility = View.GONE
                viewHolder.downloadPanel.visibility = View.GONE
            }

            2 -> {

                // An existing file takes priority over any download state and shows only the
                // remove control.
                if (item.fileExists) {
                    viewHolder.download.visibility = View.GONE
                    viewHolder.remove.visibility = View.VISIBLE
                    viewHolder.cancelDownload.visibility = View.GONE
                    viewHolder.downloadPanel.visibility = View.GONE
                } else {
                    viewHolder.remove.visibility = View.GONE

                    // The progress panel appears only while a download is running below 100%. For
                    // example, downloading=true with 100% falls to the else branch, where
                    // downloaded decides which button appears.
                    if (item.downloading && item.downloadPercentage < 100) {
                        viewHolder.download.visibility = View.GONE
                        viewHolder.remove.visibility = View.GONE
                        viewHolder.cancelDownload.visibility = View.VISIBLE
                        viewHolder.downloadPanel.visibility = View.VISIBLE

                        viewHolder.downloadProgress.progress = item.downloadPercentage
                        viewHolder.percentage.text =
                            Utils.getLocaleString(mContext, "${item.downloadPercentage}%")

                        // downloadTimeLeft must not be null here. An empty string shows the
                        // loading text instead of a time.
                        if (item.downloadTimeLeft!!.isEmpty()) {
                            viewHolder.timeLeft.text = mContext.resources.getString(R.string.loading)
                        } else {
                            viewHolder.timeLeft.text = item.downloadTimeLeft
                        }
                    } else {
                        // When nothing is downloading and no file exists, the downloaded flag
                        // decides between the remove and download buttons.
                        if (item.downloaded) {
                            viewHolder.download.visibility = View.GONE
                            viewHolder.remove.visibility = View.VISIBLE
                        } else {
                            viewHolder.download.visibility = View.VISIBLE
                            viewHolder.remove.visibility = View.GONE
                        }
                        viewHolder.downloadPanel.visibility = View.GONE
                        viewHolder.cancelDownload.visibility = View.GONE
                    }
                }
            }
        }

        // download click
        viewHolder.download.setOnClickListener {
            Utils.clickEffect(viewHolder.download)
            // If storage write permission is missing, this tap only requests it with request code
            // 100 and nothing else happens.
            if (ContextCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    mContext as Activity, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 100
                )
            } else {
                if (Utils.isInternetOn(mContext)) {
                    (mContext as AzanVoices).startDownload(item.url, item.filePath)
                    // Marks the entry as downloading at 0% right away, so the progress panel shows
                    // before any onQueued or progress callback arrives.
                    mList[position].fileExists = false
                    mList[position].downloaded = false
                    mList[position].downloading = true
                    mList[position].downloadPercentage = 0
                    notifyDataSetChanged()
                } else {
                    Toast.makeText(mContext, mContext.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // play pause click
        viewHolder.playPause.setOnClickListener {
            Utils.clickEffect(viewHolder.playPause)
            if (!item.isPlaying) {
                // Clears isPlaying on every entry so that only one row shows the pause icon,
                // matching the single shared player.
                for ((count) in mList.withIndex()) {
                    mList[count].isPlaying = false
                }
                mList[position].isPlaying = true

                // A downloaded local file is played in preference to streaming from the url.
                if (item.fileExists) {
                    playSound(mContext, item.filePath)
                } else {
                    playSound(mContext, item.url)
                }

            } else {
                stopSound()
                mList[position].isPlaying = false
            }
            notifyDataSetChanged()
        }

        // delete click
        viewHolder.remove.setOnClickListener {
            Utils.clickEffect(viewHolder.remove)
            LogUtil.loge("remove")
            // The currently selected audio cannot be removed, so a toast is shown and nothing
            // changes.
            if (item.selected) {
                Toast.makeText(mContext, mContext.resources.getString(R.string.ibosfs), Toast.LENGTH_SHORT).show()
            } else {
                // For category 1 the entry is removed from the list, and the remaining file paths
                // are saved as one string, each path followed by a comma. For example, paths a and
                // b give "a,b,".
                if (cat == 1) {
                    mList.removeAt(position)

                    var azanList = ""
                    for (azan in mList) {
                        azanList += azan.filePath + ","
                    }

                    SettingsStore.setLocalAzanPaths(mContext, azanList)
                } else {
                    // Remove is hidden for category 0, so this branch handles category 2. It
                    // deletes the file and resets the flags, so the row shows the download button
                    // again.
                    LogUtil.loge("delete locally download")
                    // delete the downloaded file
                    val file = File(item.filePath)
                    if (file.exists()) {
                        file.delete()
                    }
                    mList[position].fileExists = false
                    mList[position].downloaded = false
                    mList[position].downloading = false
                    mList[position].downloadPercentage = 0
                }
            }
            notifyDataSetChanged()
        }

        // cancel download
        viewHolder.cancelDownload.setOnClickListener {
            Utils.clickEffect(viewHolder.cancelDownload)
            // Broadcasts a cancel request carrying the url, which is the same key the progress
            // callbacks use to find the entry.
            val intent = Intent("CancelDownload")
            intent.putExtra("url", item.url)
            mContext.sendBroadcast(intent)

            // delete the partially downloaded file
            val file = File(item.filePath)
            if (file.exists()) {
                file.delete()
            }

            mList[position].fileExists = false
            mList[position].downloaded = false
            mList[position].downloading = false
            mList[position].downloadPercentage = 0
            notifyDataSetChanged()
        }

        // Selecting a row requires a file on disk. Otherwise a toast is shown, and the row is
        // still redrawn.
        view.setOnClickListener {
            Utils.clickEffect(view)
            LogUtil.loge("item click")
            if (!item.fileExists) {
                Toast.makeText(mContext, mContext.resources.getString(R.string.plzdown), Toast.LENGTH_SHORT).show()
            } else {
                // Clears every selected flag first, so exactly one entry in this list is selected
                // afterwards.
                for ((count) in mList.withIndex()) {
                    mList[count].selected = false
                }
                mList[position].selected = true

                // The prayer index picks which pair of settings is written. A value outside 0 to 4
                // changes only the in-memory selection.
                if (prayer == 0) {
                    SettingsStore.setFajrAudioCat(mContext, cat)
                    SettingsStore.setFajrAudioPath(mContext, item.filePath)
                } else if (prayer == 1) {
                    SettingsStore.setDhurAudioCat(mContext, cat)
                    SettingsStore.setDhurAudioPath(mContext, item.filePath)
                } else if (prayer == 2) {
                    SettingsStore.setAsrAudioCat(mContext, cat)
                    SettingsStore.setAsrAudioPath(mContext, item.filePath)
                } else if (prayer == 3) {
                    SettingsStore.setMagribAudioCat(mContext, cat)
                    SettingsStore.setMagribAudioPath(mContext, item.filePath)
                } else if (prayer == 4) {
                    SettingsStore.setIshaAudioCat(mContext, cat)
                    SettingsStore.setIshaAudioPath(mContext, item.filePath)
                }
            }

            notifyDataSetChanged()
        }
        return view
    }

    /**
     * Called when a download is queued. It sets the first matching entry to downloading at 0%. If
     * no url matches, the list is only redrawn.
     */
    fun onQueued(url: String) {
        for ((count, item) in mList.withIndex()) {
            if (url == item.url) {

                mList[count].fileExists = false
                mList[count].downloaded = false
                mList[count].downloading = true
                mList[count].downloadPercentage = 0

                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Applies a progress report to the first entry whose url matches. percentage must parse as a
     * whole number, so a string such as "42.5" makes toInt throw NumberFormatException.
     */
    fun downloadProgress(url: String, percentage: String, timeLeft: String) {
        for ((count, item) in mList.withIndex()) {
            if (url == item.url) {

                mList[count].fileExists = false
                mList[count].downloaded = false
                mList[count].downloading = true
                mList[count].downloadPercentage = percentage.toInt()
                mList[count].downloadTimeLeft = timeLeft

                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Marks the matching entry as present and downloaded at 100%, which makes getView show the
     * remove control.
     */
    fun downloadSuccess(url: String) {
        for ((count, item) in mList.withIndex()) {
            if (url == item.url) {

                mList[count].fileExists = true
                mList[count].downloaded = true
                mList[count].downloading = false
                mList[count].downloadPercentage = 100

                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Resets the matching entry to the not-downloaded state, which shows the download button
     * again.
     */
    fun downloadError(url: String) {
        for ((count, item) in mList.withIndex()) {
            if (url == item.url) {

                mList[count].fileExists = false
                mList[count].downloaded = false
                mList[count].downloading = false
                mList[count].downloadPercentage = 0

                break
            }
        }
        notifyDataSetChanged()
    }

    companion object {
        /**
         * One player is shared by every adapter and caller of playSound. It is null when no player
         * is held.
         */
        @JvmStatic
        var mp: MediaPlayer? = null

        /**
         * Replaces any current player with a new one. android.resource URIs go through the
         * Uri-based data source, and other paths are passed as strings. If an https path is given
         * while offline, a toast is shown and the method returns, leaving an unprepared player in
         * mp until the next stopSound.
         */
        @JvmStatic
        fun playSound(context: Context, filePath: String) {
            LogUtil.loge("playSound: $filePath")
            stopSound()
            mp = MediaPlayer()

            try {
                if (filePath.startsWith("android.resource://")) {
                    mp!!.setDataSource(context, Uri.parse(filePath))
                } else {
                    // Only https paths need a connection. Local files and other schemes skip the
                    // internet check.
                    if (!filePath.startsWith("https") || Utils.isInternetOn(context)) {
                        mp!!.setDataSource(filePath)
                    } else {
                        Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }

            mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            try {
                // Playback starts from the prepared callback because prepareAsync returns before
                // the source is ready. Looping is set right after, and it applies to the whole
                // playback.
                mp!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp: MediaPlayer -> mp.start() })
                mp!!.prepareAsync()
                mp!!.isLooping = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Stops playback if it is running, then releases the player and sets mp to null, so the
         * next playSound always builds a fresh player. Calling it when mp is already null only
         * logs a message.
         */
        @JvmStatic
        fun stopSound() {
            if (mp == null) {
                Log.e("tag", "mp null")
                return
            }
            try {
                if (mp!!.isPlaying) {
                    Log.e("tag", "stop")
                    mp!!.stop()
                }
                // release also a player that is still preparing, so it cannot start later
                mp!!.release()
                mp = null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("tag", "error stop: ${e.message}")
            }
        }
    }
}
