/*
 * Runs a foreground service whose job is to show a notification with custom playback controls.
 * onStartCommand puts the service in the foreground and registers QuranAudioPlayer callbacks that
 * redraw the notification. The receiver calls updateNotification after changing player state. Each
 * redraw builds a whole new notification from QuranAudioPlayer's current reciter, surah, and
 * repeat, play and shuffle flags. It posts it under Constants.audioService, the same id used by
 * startForeground, so it replaces the one already shown. The buttons send broadcasts to
 * AudioControlsReceiver, and isRunning tracks the time from start to destroy.
 */
package com.valnozo.Audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.valnozo.Quran.database.QuranDbHelper
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil

class AudioService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on every start request, so the foreground notification is rebuilt and the callbacks are
     * registered again each time.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        isRunning = true

        // Title and text are left empty because the visible content comes from the custom
        // RemoteViews layout.
        val notification = buildNotification(this, "", "")
        startForeground(Constants.audioService, notification)

        QuranAudioPlayer.setCallBacks(object : QuranAudioPlayer.AudioCallbacks {
            override fun onShuffle() {

                // A shuffle event with no reciter chosen leaves the notification as it is.
                if (QuranAudioPlayer.currentReciter == null) {
                    return
                }

                LogUtil.loge("onShuffle")
                updateNotification(this@AudioService)
            }

            override fun onRepeat() {
                LogUtil.loge("onRepeat")
                updateNotification(this@AudioService)
            }

            override fun onComplete() {
                LogUtil.loge("onComplete")
                updateNotification(this@AudioService)
            }
        })

        // START_NOT_STICKY means the system does not recreate this service after killing it.
        return START_NOT_STICKY
    }

    companion object {

        var isRunning = false

        val CHANNEL_ID = "AudioServiceChannel"

        @JvmStatic
        fun updateNotification(context: Context) {
            LogUtil.loge("updateNotification")
            val notification = buildNotification(context,"","")
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            mNotificationManager.notify(Constants.audioService, notification)
        }

        @JvmStatic
        private fun buildNotification(context: Context, title: String, desc: String): Notification {
            //Pending intent instance
            val resultIntent = Intent(context, AudioHome::class.java)
            // The tap target opens AudioHome, and FLAG_UPDATE_CURRENT reuses the existing
            // PendingIntent for request code 0.
            val pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(context)

            builder.setContentTitle(title)
            builder.setContentText(desc)

            builder.setAutoCancel(true)

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                builder.setColor(context.resources.getColor(R.color.white))

                builder.setSmallIcon(R.drawable.app_icon)

                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.app_icon))
            } else {
                builder.setSmallIcon(R.drawable.app_icon)
            }

            builder.setContentIntent(pendingIntent)

            builder.setSound(null)

            val mNotifyMgr =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From API 26 a notification needs a channel, so the channel is created or
            // re-registered on every build and its id is set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(mNotifyMgr, builder)
            }

            val contentViewSmall = RemoteViews(context.packageName, R.layout.audio_notification)

            contentViewSmall.setTextViewText(R.id.audioTitle, getSurahName(context))
            contentViewSmall.setTextViewText(R.id.reciterName, getReciterName())

            // The icons show the flags only at build time, so they stay stale until
            // updateNotification runs again.
            if(QuranAudioPlayer.isRepeat) {
                contentViewSmall.setInt(R.id.repeat, "setImageResource", R.drawable.refresh)
            } else {
                contentViewSmall.setInt(R.id.repeat, "setImageResource", R.drawable.no_refresh)
            }

            if(QuranAudioPlayer.isPlaying) {
                contentViewSmall.setInt(R.id.play, "setImageResource", R.drawable.pause)
            } else {
                contentViewSmall.setInt(R.id.play, "setImageResource", R.drawable.play)
            }

            if(QuranAudioPlayer.isShuffle) {
                contentViewSmall.setInt(R.id.shuffle, "setImageResource", R.drawable.shuffle)
            } else {
                contentViewSmall.setInt(R.id.shuffle, "setImageResource", R.drawable.no_shuffle)
            }

            // The four button intents differ only in their extras, which do not count when
            // PendingIntents are matched. Request codes 1 to 4 keep them apart. With a shared
            // code, FLAG_UPDATE_CURRENT would overwrite the extras, and every button would send
            // the last action, "shuffle".
            val repeat = Intent(context, AudioControlsReceiver::class.java)
            repeat.putExtra("action", "repeat")
            val repeatPendingIntent = PendingIntent.getBroadcast(context, 1, repeat, PendingIntent.FLAG_UPDATE_CURRENT)
            contentViewSmall.setOnClickPendingIntent(R.id.repeat, repeatPendingIntent)

            val playPause = Intent(context, AudioControlsReceiver::class.java)
            playPause.putExtra("action", "playPause")
            val playPausePendingIntent = PendingIntent.getBroadcast(context, 2, playPause, PendingIntent.FLAG_UPDATE_CURRENT)
            contentViewSmall.setOnClickPendingIntent(R.id.play, playPausePendingIntent)

            val stop = Intent(context, AudioControlsReceiver::class.java)
            stop.putExtra("action", "stop")
            val stopPendingIntent = PendingIntent.getBroadcast(context, 3, stop, PendingIntent.FLAG_UPDATE_CURRENT)
            contentViewSmall.setOnClickPendingIntent(R.id.stop, stopPendingIntent)

            val shuffle = Intent(context, AudioControlsReceiver::class.java)
            shuffle.putExtra("action", "shuffle")
            val shufflePendingIntent = PendingIntent.getBroadcast(context, 4, shuffle, PendingIntent.FLAG_UPDATE_CURRENT)
            contentViewSmall.setOnClickPendingIntent(R.id.shuffle, shufflePendingIntent)

            builder.setContent(contentViewSmall)

            return builder.build()
        }

        @JvmStatic
        @RequiresApi(api = Build.VERSION_CODES.O)
        private fun createNotificationChannel(
            mNotifyMgr: NotificationManager,
            mBuilder: NotificationCompat.Builder
        ) {

            val id = CHANNEL_ID
            val name: CharSequence = CHANNEL_ID

            // The importance is high, but the null sound below keeps the channel silent.
            val importance = NotificationManager.IMPORTANCE_HIGH

            val mChannel = NotificationChannel(id, name, importance)

            // Configure the notification channel.
            mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            mChannel.setSound(null, null)
            mNotifyMgr.createNotificationChannel(mChannel)
            mBuilder.setChannelId(id)
        }

        @JvmStatic
        private fun getReciterName(): String {

            // When no reciter is set, the layout shows the placeholder "---" instead.
            if(QuranAudioPlayer.currentReciter == null) {
                return "---"
            }

            return QuranAudioPlayer.currentReciter!!.name
        }

        @JvmStatic
        private fun getSurahName(mContext: Context): String {

            // A helper is opened for each build and closed before the result is used, so no
            // database connection outlives the call.
            val helper = QuranDbHelper(mContext)
            val model = helper.getSurahName(SettingsStore.getLanguage(mContext), QuranAudioPlayer.currentSurahNo)
            helper.close()

            return if (model != null) {
                // ayahCounts is indexed directly by the current surah number. A surah name
                // "Al-Fatiha" with a stored count of 7 is shown as "Al-Fatiha (7)".
                val ayatCount: Int = Constants.ayahCounts[QuranAudioPlayer.currentSurahNo]

                model.surahName + " (" + ayatCount + ")"
            } else {
                "------"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleared here so code checking isRunning sees that the service has ended.
        isRunning = false

    }
}
