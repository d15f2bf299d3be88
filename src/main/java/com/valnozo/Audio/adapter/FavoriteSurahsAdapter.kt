/*
 * Binds favourite surah models to list rows and shows each row's heart and its download state: a
 * download button, a remove button, or a progress panel with a cancel button. Row click handlers
 * change the shared mList in place and save favourites through SettingsStore as comma-separated
 * surah numbers. They also call back into the hosting context, which the casts require to be an
 * AudioHome, and an Activity for the delete dialog. Outside download events arrive through
 * onQueued, downloadProgress, downloadSuccess and downloadError. Each one finds its row by
 * comparing the url with Utils.getAudioUrl built from the current reciterFolder and the row's
 * surahNo.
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
import com.valnozo.Audio.model.FavoriteSurahModel
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils
import java.io.File

class FavoriteSurahsAdapter(val mContext: Context, var mList: ArrayList<FavoriteSurahModel>, var reciterFolder: String, var surahNo: Int): BaseAdapter()
{
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Holds the row's child views, looked up once at inflation and kept in the row's tag, so
     * recycled rows skip findViewById.
     */
    class CompleteListViewHolder(view: View)
    {
        var parent: ViewGroup = view.findViewById(R.id.parent)
        var count: TextView = view.findViewById(R.id.count)
        var surahName: TextView = view.findViewById(R.id.surahName)
        var heart: ImageView = view.findViewById(R.id.heart)
        var download:ImageView = view.findViewById(R.id.download)
        var removeDownload:ImageView = view.findViewById(R.id.removeDownload)
        var cancelDownload:ImageView = view.findViewById(R.id.cancelDownload)
        var downloadPanel:ViewGroup = view.findViewById(R.id.downloadPanel)
        var downloadProgress:ProgressBar = view.findViewById(R.id.downloadProgress)
        var percentage:TextView = view.findViewById(R.id.percentage)
        var timeLeft:TextView = view.findViewById(R.id.timeLeft)

    }

    override fun getCount(): Int {return mList.size}
    override fun getItem(pos: Int): Any {return mList[pos]}
    override fun getItemId(position: Int): Long {return position.toLong()}
    override fun getView(position:Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        lateinit var holder: CompleteListViewHolder

        // A recycled row keeps the state of whatever row it showed before, so every icon, colour
        // and visibility below is set again on each call.
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.audio_favorite_surahs_item, null)
            holder = CompleteListViewHolder(view)
            view.tag = holder;
        }
        else holder = view.tag as CompleteListViewHolder

        val model = mList[position]

        holder.count.text = Utils.getLocaleString(mContext,model.surahNo.toString())
        holder.surahName.text = model.surahName.replace("\n","")

        if (model.heart) holder.heart.setImageResource(R.drawable.heart_fill)
        else holder.heart.setImageResource(R.drawable.heart_empty)

        if (model.downloaded){
            holder.removeDownload.visibility = View.VISIBLE
            holder.download.visibility = View.GONE
        }
        else {
            holder.download.visibility = View.VISIBLE
            holder.removeDownload.visibility = View.GONE
        }

        Utils.setIconColor(mContext,holder.heart)
        Utils.setIconColor(mContext,holder.download)
        Utils.setIconColor(mContext,holder.cancelDownload)
        Utils.setIconColor(mContext,holder.removeDownload)
        holder.removeDownload.background = Utils.getIconColorCircle(mContext)
        holder.downloadProgress.progressDrawable = Utils.getRoundProgress(mContext)

        // The first row is shown highlighted
        if (position == 0){
            holder.parent.setBackgroundColor(Utils.getColorFromAttr(mContext,R.attr.colorPrimaryDark))
            holder.downloadPanel.setBackgroundColor(Utils.getColorFromAttr(mContext,R.attr.colorPrimaryDark))
        }
        else{
            holder.parent.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
            holder.downloadPanel.setBackgroundColor(mContext.resources.getColor(android.R.color.transparent))
        }

        // Listeners are replaced on every bind and capture this call's position and model, so a
        // click acts on whatever sits at that index in mList when it fires.
        holder.heart.setOnClickListener {
            Utils.clickEffect(holder.heart)

            if (model.heart)
            {
                // Unhearting removes the row unless it is row 0, which stays in the list with an
                // empty heart.
                if (position != 0) mList.removeAt(position)
                else mList[position].heart = false
                // Rebuilds the saved string from the hearted rows that remain. For example, if
                // surahs 2, 5 and 7 are hearted and 5 is removed, the string becomes "2,7,".
                var favouriteList = ""
                for (m in mList)if (m.heart)favouriteList += m.surahNo.toString() + ","
                SettingsStore.setAudioFavoriteSurahs(mContext,reciterFolder, favouriteList)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            }
            else{
                mList[position].heart = true
                // Hearting appends a comma and this surah number to the string already saved for
                // the reciter, instead of rebuilding it.
                var favouriteList = SettingsStore.getAudioFavoriteSurahs(mContext,reciterFolder)
                favouriteList = "$favouriteList,${model.surahNo}"
                SettingsStore.setAudioFavoriteSurahs(mContext,reciterFolder, favouriteList)
                notifyDataSetChanged()
                (mContext as AudioHome).refreshCurrentReciterHearts()
            }
        }
        // While a download is under 100%, only the cancel button shows. At 0% the progress panel
        // stays hidden until the first progress report arrives. After that it shows the percentage
        // and the time left, or a loading text while the time-left string is empty.
        if (model.downloading && model.downloadPercentage < 100){
            holder.download.visibility = View.GONE
            holder.removeDownload.visibility = View.GONE
            holder.cancelDownload.visibility = View.VISIBLE
            if (model.downloadPercentage == 0) holder.downloadPanel.visibility = View.GONE
            else{
                holder.downloadPanel.visibility = View.VISIBLE
                holder.downloadProgress.progress = model.downloadPercentage
                holder.percentage.text = Utils.getLocaleString(mContext,"${model.downloadPercentage}%")
                if (model.downloadTimeLeft.isEmpty()) holder.timeLeft.text = mContext.resources.getString(R.string.loading)
                else holder.timeLeft.text = model.downloadTimeLeft
            }
        }
        else{
            // When no download is active, or it has reached 100%, the row shows the download or
            // remove button according to downloaded, and hides the panel and cancel button.
            if (model.downloaded){
                holder.download.visibility = View.GONE
                holder.removeDownload.visibility = View.VISIBLE
            }
            else {
                holder.download.visibility = View.VISIBLE
                holder.removeDownload.visibility = View.GONE
            }
            holder.downloadPanel.visibility = View.GONE
            holder.cancelDownload.visibility = View.GONE
        }
        holder.download.setOnClickListener {
            Utils.clickEffect(holder.download)

            val url = Utils.getAudioUrl(reciterFolder,model.surahNo)
            val filePath = Utils.getFilePath(reciterFolder,model.surahNo)
            (mContext as AudioHome).startDownload(url,filePath)
            // Marking the row downloading at 0% makes it show only the cancel button right away,
            // before the downloader reports anything.
            mList[position].downloaded = false
            mList[position].downloading = true
            mList[position].downloadPercentage = 0
            notifyDataSetChanged()
        }
        holder.removeDownload.setOnClickListener {
            Utils.clickEffect(holder.removeDownload)

            Utils.showAlertPopup(mContext as Activity,mContext.resources.getString(R.string.delete),mContext.resources.getString(
                R.string.delete1
            ),object : Utils.AlertPopup
            {
                // On confirm, the local file is deleted if it exists and downloaded is cleared, so
                // the row shows its download button again.
                override fun positive(dialog: DialogInterface) {
                    dialog.dismiss()
                    val file = File(Utils.getFilePath(reciterFolder,model.surahNo))
                    if (file.exists()) file.delete()
                    mList[position].downloaded = false
                    notifyDataSetChanged()
                }
                override fun negative(dialog: DialogInterface) {
                    dialog.dismiss()
                }
            })
        }
        holder.cancelDownload.setOnClickListener {
            Utils.clickEffect(holder.cancelDownload)

            // Broadcasts a "CancelDownload" intent carrying the url, which is the same key the
            // callbacks below use to find a row. Then it deletes any partial file and resets the
            // row to not downloaded.
            Intent("CancelDownload").apply {
                putExtra("url",Utils.getAudioUrl(reciterFolder,model.surahNo))
                mContext.sendBroadcast(this)
            }
            val file = File(Utils.getFilePath(reciterFolder,model.surahNo))
            if (file.exists()) file.delete()
            mList[position].downloaded = false
            mList[position].downloading = false
            mList[position].downloadPercentage = 0
            notifyDataSetChanged()
        }
        return view!!
    }

    /**
     * Replaces the list and the reciter together, because the download callbacks build urls from
     * reciterFolder. After a reciter switch, events for the old reciter's urls match no row.
     */
    fun update(models: ArrayList<FavoriteSurahModel>, reciterFolder: String, surahNo: Int)
    {
        mList = models
        this.reciterFolder = reciterFolder
        this.surahNo = surahNo
        notifyDataSetChanged()
    }
    fun getData(): ArrayList<FavoriteSurahModel> {return mList}

    /**
     * Each callback below updates only the first row whose url matches. It calls
     * notifyDataSetChanged even when no row matches.
     */
    fun onQueued(url: String) {
        for (i in mList.indices){
            if (url == Utils.getAudioUrl(reciterFolder,mList[i].surahNo)){
                mList[i].downloaded = false
                mList[i].downloading = true
                mList[i].downloadPercentage = 0
                break
            }
        }
        notifyDataSetChanged()
    }
    fun downloadProgress(url: String, percentage:String, timeLeft:String) {
        for (i in mList.indices){
            if (url == Utils.getAudioUrl(reciterFolder,mList[i].surahNo)){
                mList[i].downloaded = false
                mList[i].downloading = true
                // percentage.toInt() throws NumberFormatException on text that is not an integer.
                // For example, "42" makes the panel show a 42% bar.
                mList[i].downloadPercentage = percentage.toInt()
                mList[i].downloadTimeLeft = timeLeft
                break
            }
        }
        notifyDataSetChanged()
    }
    fun downloadSuccess(url: String) {
        for (i in mList.indices){
            if (url == Utils.getAudioUrl(reciterFolder,mList[i].surahNo)){
                // With downloading false and the percentage at 100, getView takes its
                // non-downloading branch and shows the remove button.
                mList[i].downloaded = true
                mList[i].downloading = false
                mList[i].downloadPercentage = 100
                break
            }
        }
        notifyDataSetChanged()
    }
    fun downloadError(url: String) {
        for (i in mList.indices){
            if (url == Utils.getAudioUrl(reciterFolder,mList[i].surahNo)){
                // downloaded is left as it is. It was already cleared by onQueued or
                // downloadProgress, so the row goes back to showing the download button.
                mList[i].downloading = false
                mList[i].downloadPercentage = 0
                break
            }
        }
        notifyDataSetChanged()
    }
}
