/*
 * Runs a foreground service that downloads files with the Fetch library, fed by start intents and
 * by an in-app "AddToQueue" broadcast. Each url and target path becomes a DownloadModel in
 * downloadModels; a start hands up to four models to fetch and marks them queued, and the rest
 * wait until a download completes, fails or is cancelled, when putNextIntoQueue hands on the first
 * unqueued one. Progress and outcomes go out as "DownloadCallbacks" broadcasts tagged with a
 * "from" extra and the url. After each ending, checkIfUseless may stop the service, and onDestroy
 * then unregisters the receivers, detaches the listener and closes fetch.
 */
package com.valnozo.Audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.valnozo.Audio.model.DownloadModel
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.util.LogUtil
import com.valnozo.util.MyTimeUtils
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func

import java.io.File

class DownloadService : Service() {

    /**
     * Null until the first start command creates it, so every fetch!! below relies on
     * onStartCommand having run first.
     */
    var fetch: Fetch? = null
    /**
     * Requests not yet finished. Completion, error and cancel remove every model with the
     * download's url, so duplicate urls leave together; queued marks models already handed to
     * putIntoQueue.
     */
    var downloadModels:ArrayList<DownloadModel> = ArrayList()

    companion object {
        val CHANNEL_ID = "DownloadServiceChannel"
        // The property's JVM getter would also be named isRunning() and clash with the function
        // below, so JvmName renames it to running().
        @get:JvmName("running") var isRunning = false
        fun isRunning() = isRunning
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // fetch, its one listener and the receivers are set up on the first start command only;
        // onDestroy removes them and closes fetch.
        val firstStart = fetch == null
        // Built on every call but used only on the first start; fetch then runs up to 4 downloads
        // in parallel.
        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(this)
            .setDownloadConcurrentLimit(4)
            .build()
        if (firstStart) {
            fetch = Fetch.Impl.getInstance(fetchConfiguration)
            setFetchListener()
        }

        // With no intent there is nothing to download, so the service asks to stop and returns
        // before going to the foreground.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        isRunning = true

        // Unlike AddToQueue, a start intent appends to the existing models. Example:
        // "u1|p1,u2|p2," splits into "u1|p1", "u2|p2" and "", and the empty entry is skipped,
        // giving two models.
        if (intent.hasExtra("colModels")) {
            val colModels: String = intent.getStringExtra("colModels") ?: ""
            // entries are comma-separated, each as "url|filePath"
            val entries = colModels.split(",")
            for (entry in entries){
                if(entry.isNotEmpty()){
                    val parts = entry.split("|")
                    downloadModels.add(DownloadModel(parts[0], parts[1]))
                }
            }
            startMultiDownload()
        } else {
            val url: String? = intent.getStringExtra("url")
            val filePath: String? = intent.getStringExtra("filePath")
            // Missing extras are passed on as empty strings rather than null.
            startSingleDownload(url ?: "", filePath ?: "")
        }

        val notification: Notification = buildNotification(this, "Download Service", "Download service is running")
        // The same notification id is used on every start command, so each call replaces the one
        // notification.
        startForeground(Constants.downloadService, notification)

        // Registered once, on the first start command; onDestroy unregisters each once.
        if (firstStart) {
            // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(this, AddToQueue, IntentFilter("AddToQueue"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, CancelDownload, IntentFilter("CancelDownload"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // The system will not recreate the service on its own after killing it; only a new start
        // command brings it back.
        return START_NOT_STICKY
    }

    private fun setFetchListener(){
        fetch!!.addListener(fetchListener)
    }

    /**
     * Fetch calls back here. Completed, error and cancelled share one sequence: drop the fetch
     * record, remove the models, broadcast the result, refill the freed slot, then check whether
     * the service can stop. The other callbacks do nothing.
     */
    private val fetchListener = object : FetchListener{
            override fun onAdded(download: Download) {
            }

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                LogUtil.loge("onQueued: "+download.url)
                val intent = Intent("DownloadCallbacks")
                intent.putExtra("from", "onQueued")
                intent.putExtra("url", download.url)
                sendBroadcast(intent)
            }

            override fun onWaitingNetwork(download: Download) {
                LogUtil.loge("onWaitingNetwork")
            }

            override fun onCompleted(download: Download) {
                LogUtil.loge("downloadSuccess: "+download.url)
                // remove drops only fetch's record and keeps the file, so a later request for the
                // same path is skipped by the exists check in putIntoQueue.
                fetch!!.remove(download.id)
                downloadModels.removeAll { it.url == download.url }
                val intent = Intent("DownloadCallbacks")
                intent.putExtra("from", "downloadSuccess")
                intent.putExtra("url", download.url)
                sendBroadcast(intent)
                // A finished download leaves the model list and its slot goes to the next waiting
                // model, as after an error or a cancel.
                putNextIntoQueue()
                checkIfUseless()
            }

            override fun onError(
                download: Download,
                error: Error,
                throwable: Throwable?
            ) {
                // delete also removes the partial file, so a retry to the same path is downloaded
                // again instead of being treated as already on disk.
                fetch!!.delete(download.id)
                downloadModels.removeAll { it.url == download.url }
                val intent = Intent("DownloadCallbacks")
                intent.putExtra("from", "downloadError")
                intent.putExtra("url", download.url)
                // The error is sent in its string form.
                intent.putExtra("error", ""+error)
                sendBroadcast(intent)
                putNextIntoQueue()
                checkIfUseless()
            }

            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                val intent = Intent("DownloadCallbacks")
                intent.putExtra("from", "downloadProgress")
                intent.putExtra("url", download.url)
                intent.putExtra("progress", ""+download.progress)
                // Integer division turns the eta into whole seconds, e.g. 65400 ms gives 65;
                // progress and timeLeft both travel as strings.
                intent.putExtra("timeLeft", ""+MyTimeUtils.getTimeLeft(this@DownloadService, etaInMilliSeconds/1000))
                sendBroadcast(intent)
            }

            override fun onPaused(download: Download) {
            }

            override fun onResumed(download: Download) {
            }

            override fun onCancelled(download: Download) {
                LogUtil.loge("onCancelled")
                // Cancels from either receiver end here; like an error, the partial file is
                // deleted.
                fetch!!.delete(download.id)
                downloadModels.removeAll { it.url == download.url }
                val intent = Intent("DownloadCallbacks")
                intent.putExtra("from", "onCancelled")
                intent.putExtra("url", download.url)
                sendBroadcast(intent)
                putNextIntoQueue()
                checkIfUseless()
            }

            override fun onRemoved(download: Download) {
            }

            override fun onDeleted(download: Download) {
            }

            override fun onDownloadBlockUpdated(
                download: Download,
                downloadBlock: DownloadBlock,
                totalBlocks: Int
            ) {

            }

            override fun onStarted(
                download: Download,
                downloadBlocks: List<DownloadBlock>,
                totalBlocks: Int
            ) {
            }

        }

    /**
     * Appends the model and starts it only if fewer than four models are marked queued. Example:
     * with three queued, the count is 3, so the new model is marked and enqueued; a fifth request
     * would count 4 and wait unqueued until a slot frees.
     */
    private fun startSingleDownload(url: String, filePath: String) {
        downloadModels.add(DownloadModel(url, filePath))
        LogUtil.loge("downloadModels: "+downloadModels.size)
        var queued = 0
        for (downloadModel in downloadModels){
            if(downloadModel.queued) queued++
        }
        LogUtil.loge("queued: "+queued)
        // Finished downloads leave the list, so this counts the models handed on and not yet
        // finished (or skipped as already on disk).
        if(queued<4){
            // The model just added is the last element, so marking index size-1 marks the model
            // for this url; it is marked first so a skipped file's refill does not pick it again.
            downloadModels[downloadModels.size-1].queued = true
            putIntoQueue(url, filePath)
        }
    }

    private fun startMultiDownload() {
        // The index only bounds the loop; each putNextIntoQueue picks the first unqueued model.
        // Example: six models hand on four at i=0..3, break at i=4, and the last two start as
        // earlier ones end.
        for((i, _) in downloadModels.withIndex()){
            // Four models are handed on, matching the concurrent limit of 4 (a file already on
            // disk passes its slot to the next). The rest stay queued=false until putNextIntoQueue
            // starts them one at a time, after each download ends.
            if(i>3) break
            putNextIntoQueue()
        }
    }

    /**
     * Hands on at most one model per call, in list order. The model is marked queued before
     * putIntoQueue, so when its file already exists the recursive call moves past it to the next
     * one.
     */
    private fun putNextIntoQueue() {
        if(downloadModels.size==0) return
        LogUtil.loge("putNextIntoQueue")
        for((i, downloadModel) in downloadModels.withIndex()){
            if(!downloadModel.queued){
                downloadModels[i].queued = true
                putIntoQueue(downloadModel.url, downloadModel.filePath)
                break
            }
        }
        LogUtil.loge("putNextIntoQueue size: "+downloadModels.size)
        for (downloadModel in downloadModels){
            LogUtil.loge(downloadModel.url+", "+downloadModel.queued)
        }
    }

    /**
     * Consecutive files already on disk chain through putNextIntoQueue until one missing file is
     * enqueued or no unqueued model remains.
     */
    private fun putIntoQueue(url: String, filePath: String) {
        // An existing file at filePath counts as already downloaded, with no size or integrity
        // check. Its slot goes to the next waiting model; checkIfUseless may then stop the service
        // if nothing else is active in fetch.
        val file = File(filePath)
        if(file.exists()){
            LogUtil.loge("file already downloaded")
            putNextIntoQueue()
            checkIfUseless()
            return
        }

        LogUtil.loge("putIntoQueue: $url")
        // Fetch writes the download to filePath; NetworkType.ALL allows any connection type.
        val request = Request(url, filePath)
        request.priority = Priority.HIGH
        request.networkType = NetworkType.ALL
        fetch!!.enqueue(request)
    }

    /**
     * A batch replaces the whole model list, while downloads already in fetch keep running; when
     * they end, their url removal finds nothing left to remove. A single request with an empty url
     * is ignored.
     */
    private val AddToQueue: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("colModels")) {
                downloadModels.clear()
                val colModels: String = intent.getStringExtra("colModels")!!
                val entries = colModels.split(",")
                for (entry in entries){
                    if(entry.isNotEmpty()){
                        val parts = entry.split("|")
                        downloadModels.add(DownloadModel(parts[0], parts[1]))
                    }
                }
                startMultiDownload()
            } else if (intent.hasExtra("url")) {
                val url: String = intent.getStringExtra("url")!!
                val filePath: String? = intent.getStringExtra("filePath")
                if(url.isEmpty()) return
                startSingleDownload(url, filePath!!)
            }
        }
    }

    /**
     * getDownloads answers through a callback, so the cancels and the clear happen there. Clearing
     * the models makes putNextIntoQueue return at once when the resulting onCancelled callbacks
     * try to refill.
     */
    private fun cancelAllDownload() {
        fetch?:return
        fetch!!.getDownloads { downloads ->
            for (downloadObj in downloads) {
                fetch!!.cancel(downloadObj.id)
            }
            downloadModels.clear()
        }
    }

    /**
     * Cancels only the first fetch download with this url; its models are removed later in
     * onCancelled.
     */
    private fun cancelAudioDownload(url: String) {
        fetch?:return
        fetch!!.getDownloads { downloads ->
            for (downloadObj in downloads) {
                if(downloadObj.url==url){
                    fetch!!.cancel(downloadObj.id)
                    break
                }
            }
        }
    }

    // stops the service once no download is added, queued or running
    private fun checkIfUseless() {
        fetch?:return
        // Any status other than queued, downloading or added, such as paused or completed, counts
        // as idle here, so the service stops if only such downloads remain.
        fetch!!.getDownloads { downloads ->
            var empty = true
            for (downloadObj in downloads) {
                when(downloadObj.status){
                    Status.QUEUED, Status.DOWNLOADING, Status.ADDED->{
                        empty = false
                        break
                    }
                }
            }
            if(empty) stopSelf()
        }
    }

    private val CancelDownload: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // cancelAll wins when both extras are present.
            if(intent.hasExtra("cancelAll")){
                cancelAllDownload()
            }else if(intent.hasExtra("url")){
                val url = intent.getStringExtra("url")!!
                cancelAudioDownload(url)
            }
        }
    }

    /**
     * Reverses the first-start setup: both receivers, the listener and the fetch instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(AddToQueue)
        unregisterReceiver(CancelDownload)
        fetch?.removeListener(fetchListener)
        fetch?.close()
        isRunning = false
    }

    private fun buildNotification(context: Context, title: String, desc: String): Notification {
        val resultIntent = Intent(context, AudioHome::class.java)
        // Tapping the notification opens AudioHome. Request code 0 with FLAG_UPDATE_CURRENT means
        // each build reuses the same PendingIntent and updates it in place.
        val resultPendingIntent = PendingIntent.getActivity(
            context,
            0,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context)
        mBuilder.setContentTitle(title)
        mBuilder.setContentText(desc)
        mBuilder.setAutoCancel(true)
        // The accent color and large icon are set only on Lollipop and later; older versions get
        // just the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.resources.getColor(R.color.white))
            mBuilder.setSmallIcon(R.drawable.not_icon_small)
            mBuilder.setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.app_icon
                )
            )
        } else mBuilder.setSmallIcon(R.drawable.not_icon_small)
        mBuilder.setContentIntent(resultPendingIntent)
        mBuilder.setSound(null)
        val mNotifyMgr =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On Oreo and later a notification needs a channel; creating one that already exists with
        // this id does not make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(mNotifyMgr, mBuilder)
        }
        return mBuilder.build()
    }

    /**
     * Names the channel by its id, shows it on the lock screen and keeps it silent. The builder
     * came from the constructor without a channel, so the channel id is set on it here.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        mNotifyMgr: NotificationManager,
        mBuilder: NotificationCompat.Builder
    ) {
        val name: CharSequence = CHANNEL_ID
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mChannel.setSound(null, null)
        mNotifyMgr.createNotificationChannel(mChannel)
        mBuilder.setChannelId(CHANNEL_ID)
    }

}
