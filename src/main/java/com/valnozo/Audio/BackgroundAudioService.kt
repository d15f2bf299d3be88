/*
 * Runs a media-browser service that plays either Quran recitation through QuranAudioPlayer or an
 * azan through the companion MediaPlayer, and the shared isAzan flag in the companion object picks
 * which one. Media-button intents, audio-focus loss, the noisy-audio broadcast and a face-down
 * flip all reach the same pairs of calls: a pause or stop of the active player, then a rebuilt
 * foreground notification. The companion fields isRunning, isAzan, azanCode and mp are
 * process-wide state. onCreate reads isAzan, so it must be set before the service is created, and
 * stopServiceWithNotification and onDestroy reset it. Each notification is built after fresh
 * session metadata has been written, and the session must exist before either step runs.
 */
package com.valnozo.Audio

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.valnozo.Azan.settings.AzanAudio
import com.valnozo.Qibla.Compass
import com.valnozo.Quran.database.QuranDbHelper
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.IOException

import kotlin.jvm.JvmStatic

class BackgroundAudioService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Created in initMediaSession from onCreate and released in onDestroy. Every other method
     * dereferences it with !!, so none of them may run before onCreate or after onDestroy.
     */
    private var mMediaSessionCompat: MediaSessionCompat? = null

    override fun onCreate() {
        super.onCreate()

        LogUtil.loge("onCreate")


        // The session must exist before the metadata and notification steps below, which both read
        // it through !!.
        initMediaSession()

        // Paired with unregisterReceiver in onDestroy; the receiver is registered once per service
        // instance.
        initNoisyReceiver()

        // isAzan is read once here to pick the metadata and notification builders, so a later
        // change of the flag does not re-run these steps.
        if (!isAzan) initMediaSessionMetadata()
        else initMediaSessionMetadataAzan()

        if (!isAzan) updateNotification()
        else updateNotificationAzan()

        // Only recitation registers QuranAudioPlayer callbacks; the azan player in the companion
        // has no such hooks.
        if (!isAzan) {
            setAudioCallbacks()
        }

    }




    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // On low or critical memory a playing azan is stopped; a paused azan notification also
        // stops the service. Recitation is left alone.
        if (isAzan && (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW)) {
            // Stop the azan when memory is running low
            pausePlayAzan()
            showPausedNotificationAzan()
        }
    }

    /**
     * Each start refreshes the notification and then hands the intent to the session. For
     * media-button intents, the session then calls onPlay, onPause or onStop in
     * mMediaSessionCallback.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        LogUtil.loge("onStartCommand")

        // Set on every start command, even one that tears the service down right after.
        isRunning = true

        // A null intent gets the same dummy-notification teardown as the "stop" action below.
        if (intent == null) {
            LogUtil.loge("intent null")
            showDummyNotificationAndKill()

            return START_NOT_STICKY
        }

        LogUtil.loge("action: ${intent.action}")


        if (intent.action == "stop") {
            showDummyNotificationAndKill()
            return START_NOT_STICKY
        }

        // The notification is rebuilt before handleIntent, so startForeground runs on every start,
        // even when the intent carries no media-button event.
        if (!isAzan) updateNotification()
        else updateNotificationAzan()

        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent)

        // START_NOT_STICKY on every path, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY

    }

    /**
     * Before Android O the service stops itself. From O on it only leaves the foreground and
     * removes its notification, and the service stays alive until something else stops it. In both
     * cases the shared flags are reset, so the next start is in recitation mode unless a caller
     * sets isAzan again.
     */
    private fun stopServiceWithNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopSelf()
        } else {
            stopForeground(true)
        }
        isRunning = false
        isAzan = false
    }

    /**
     * With azanCode set to the Fajr code, getNotificationDataAzan returns three entries. For a
     * code it does not list, it returns an empty list, and the [0] and [2] reads in the azan
     * builders would throw. Posting the notification satisfies startForeground, and one second
     * later the service is taken down.
     */
    private fun showDummyNotificationAndKill() {
        azanCode = Constants.REQ_FAJR


        showPlayingNotificationAzan()


        // Handler() binds to the calling thread's Looper; onStartCommand runs on the main thread,
        // so the stop runs there after 1000 ms.
        Handler().postDelayed({
            stopServiceWithNotification()
        }, 1000)

    }


    /**
     * Scans the running-services list for the first entry whose class name matches and returns
     * that entry's foreground flag, or false when nothing matches. From Android O on,
     * getRunningServices lists only the caller's own services.
     */
    fun isServiceRunningInForeground(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return service.foreground
            }
        }
        return false
    }


    private val mMediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()

            LogUtil.loge("onPlay")

            // Without audio focus the call ends here: the session is not activated, its playback
            // state is unchanged and nothing plays.
            if (!successfullyRetrievedAudioFocus()) {

                LogUtil.loge("successfullyRetrievedAudioFocus false")

                return
            }

            // The session is marked active and PLAYING before the player starts. startPlay can
            // still return without playing when the file is absent and there is no connection.
            mMediaSessionCompat!!.isActive = true
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)

            if (!isAzan) {
                // With no reciter chosen there is nothing to play or to name in the notification.
                if (QuranAudioPlayer.getCurrentReciter() == null) return

                showPlayingNotification()

                // Three player states: neither playing nor paused starts the current surah from
                // the beginning, paused resumes, and already playing only refreshes the
                // notification.
                if (!QuranAudioPlayer.isPlaying() && !QuranAudioPlayer.isPaused()) {

                    val folder = QuranAudioPlayer.getCurrentReciter()!!.folder
                    val surahNo = QuranAudioPlayer.getCurrentSurahNo()

                    val audioUrl = Utils.getAudioUrl(folder, surahNo)

                    startPlay(this@BackgroundAudioService, audioUrl)
                } else if (!QuranAudioPlayer.isPlaying() && QuranAudioPlayer.isPaused()) {
                    resumePlay()
                }
            } else {
                // The azan always starts from its beginning, because playSoundAzan first stops and
                // releases any earlier player. Pausing an azan also releases the player, so there
                // is nothing to resume.
                showPlayingNotificationAzan()
                startPlayAzan(this@BackgroundAudioService)
            }


        }

        override fun onPause() {
            super.onPause()

            LogUtil.loge("onPause")

            // The state goes to PAUSED even when the recitation branch returns early for a missing
            // reciter.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)

            if (!isAzan) {
                if (QuranAudioPlayer.getCurrentReciter() == null) return

                pausePlay()
                showPausedNotification()
            } else {
                pausePlayAzan()
                showPausedNotificationAzan()

            }


        }

        override fun onStop() {
            super.onStop()


            LogUtil.loge("onStop")

            // Recitation is paused rather than released, so QuranAudioPlayer can resume it later.
            // The early return for a missing reciter also skips stopServiceWithNotification, so
            // the service keeps running.
            if (!isAzan) {
                if (QuranAudioPlayer.getCurrentReciter() == null) return
                pausePlay()
            } else {
                pausePlayAzan()
            }


            stopServiceWithNotification()

        }


    }


    /**
     * Registered once from onCreate, and only for recitation. Each callback only refreshes the
     * notification, and the isAzan checks make them do nothing while azan mode is set.
     */
    private fun setAudioCallbacks() {

        val audioCallbacks: QuranAudioPlayer.AudioCallbacks = object : QuranAudioPlayer.AudioCallbacks {
            override fun onShuffle() {

                LogUtil.loge("onShuffle")

                if (!isAzan) {
                    if (QuranAudioPlayer.getCurrentReciter() == null) return
                    updateNotification()
                }
            }

            override fun onRepeat() {
                LogUtil.loge("onRepeat")

                if (!isAzan) updateNotification()
            }

            override fun onComplete() {

                LogUtil.loge("onComplete")

                if (!isAzan) updateNotification()
            }
        }

        QuranAudioPlayer.setCallBacks(audioCallbacks)

    }

    /**
     * Chooses the notification from QuranAudioPlayer's own state, not from the session's playback
     * state.
     */
    private fun updateNotification() {
        if (QuranAudioPlayer.isPlaying()) {
            showPlayingNotification()
        } else {
            showPausedNotification()
        }
    }


    private fun initNoisyReceiver() {

        //Handles headphones coming unplugged
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(mNoisyReceiver, filter)

    }


    /**
     * ACTION_AUDIO_BECOMING_NOISY arrives when output is about to move to the speaker. The player
     * is paused or stopped here, and the notification and session state are left as they were.
     */
    private val mNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (!isAzan) {
                pausePlay()
            } else {
                pausePlayAzan()
            }
        }
    }

    private fun showPlayingNotification() {


        LogUtil.loge("showPlayingNotification")

        showNotification(true)
    }


    private fun showPausedNotification() {


        LogUtil.loge("showPausedNotification")


        showNotification(false)

    }


    /**
     * Session metadata is refreshed before the builder is created from the session, so the current
     * surah and reciter are on the session whenever the notification is posted. Both buttons send
     * the same ACTION_PLAY_PAUSE; the session turns it into onPlay or onPause from the state that
     * setMediaPlaybackState set.
     */
    private fun showNotification(isPlaying: Boolean) {


        initMediaSessionMetadata()

        val context = this@BackgroundAudioService

        val builder = MediaStyleHelper.from(context, mMediaSessionCompat!!)

        if (isPlaying) {
            builder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            )
        } else {
            builder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            )
        }
        // MediaStyle with the session token is applied only from Android M. Compact index 0 is the
        // single action added above, and the cancel button sends ACTION_STOP, which reaches
        // onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val style = androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0)
            builder.setStyle(
                style.setMediaSession(mMediaSessionCompat!!.sessionToken)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            context,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )
        }
        // startForeground is called for both states, so a start command always posts a foreground
        // notification. When paused, stopForeground(false) then leaves the foreground but keeps
        // the notification posted.
        startForeground(Constants.REQ_NOTIFICATION, builder.build())

        if (!isPlaying) stopForeground(false)


    }


    private fun initMediaSession() {

        // Media buttons are routed through the androidx MediaButtonReceiver, which forwards them
        // to this service's onStartCommand and from there to the session.
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mMediaSessionCompat = MediaSessionCompat(applicationContext, "Tag", mediaButtonReceiver, null)

        mMediaSessionCompat!!.setCallback(mMediaSessionCallback)
        mMediaSessionCompat!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(this@BackgroundAudioService, MediaButtonReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this@BackgroundAudioService, 0, mediaButtonIntent, 0)
        mMediaSessionCompat!!.setMediaButtonReceiver(pendingIntent)
        // Assigning sessionToken hands the session to MediaBrowserServiceCompat, so browsers that
        // connect through onGetRoot receive its token.
        sessionToken = mMediaSessionCompat!!.sessionToken

    }

    /**
     * PLAYING advertises ACTION_PAUSE and any other state advertises ACTION_PLAY. The session's
     * default media-button handling checks the current state against these actions to turn a
     * PLAY_PAUSE key into onPause or onPlay, so the notification toggle depends on this step.
     */
    private fun setMediaPlaybackState(state: Int) {

        val playbackStateBuilder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE)
        } else {
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY)
        }
        // The position is unknown and the speed is 0, so controllers show no progress.
        playbackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
        mMediaSessionCompat!!.setPlaybackState(playbackStateBuilder.build())
    }

    /**
     * Title, display and album keys all carry the surah label and the artist keys carry the
     * reciter name, so each controller finds the text under whichever key it reads. Track numbers
     * are fixed at 0.
     */
    private fun initMediaSessionMetadata() {
        val metadataBuilder = MediaMetadataCompat.Builder()


        // Opens the database on each call, and this runs on every recitation notification refresh.
        val surahName = getSurahName(this)

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, surahName)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getReciterName())
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, surahName)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getReciterName())


        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, surahName)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getReciterName())
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0)
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 0)

        mMediaSessionCompat!!.setMetadata(metadataBuilder.build())
    }


    override fun onDestroy() {
        super.onDestroy()

        LogUtil.loge("onDestroy Service")

        // Resets the same flags as stopServiceWithNotification, plus azanCode.
        isAzan = false
        azanCode = 1
        isRunning = false

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Gives up the focus requested in onPlay, so onAudioFocusChange is not called after
        // teardown.
        audioManager.abandonAudioFocus(this)
        // An azan still sounding, and its flip sensor, end with the service.
        pausePlayAzan()
        // Matches the single registerReceiver in initNoisyReceiver.
        unregisterReceiver(mNoisyReceiver)
        mMediaSessionCompat!!.release()

        NotificationManagerCompat.from(this).cancel(Constants.audioService)


    }

    /**
     * Uses the stream-based requestAudioFocus for STREAM_MUSIC with a lasting gain. Any result
     * other than AUDIOFOCUS_REQUEST_GRANTED makes onPlay return without playing.
     */
    private fun successfullyRetrievedAudioFocus(): Boolean {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val result = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Only this app's own package gets a root; any other client gets null, and its connection
        // is refused.
        return if (TextUtils.equals(clientPackageName, packageName)) {
            BrowserRoot(getString(R.string.app_name), null)
        } else null
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem?>?>
    ) {
        // The browse tree is empty: every parent gets a null list.
        result.sendResult(null)
    }


    /**
     * Only a lasting loss pauses playback. Transient losses and duck requests are only logged, so
     * playback continues, and regaining focus does not resume anything.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> LogUtil.loge("AUDIOFOCUS_GAIN")
            AudioManager.AUDIOFOCUS_LOSS -> {

                LogUtil.loge("AUDIOFOCUS_LOSS")
                if (!isAzan) {
                    pausePlay()
                    showPausedNotification()
                } else {
                    pausePlayAzan()
                    showPausedNotificationAzan()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                LogUtil.loge("AUDIOFOCUS_LOSS_TRANSIENT")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> LogUtil.loge("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
        }
    }


    /**
     * A downloaded file for the current reciter folder and surah is played offline. Otherwise the
     * url is streamed, but only when Utils.isInternetOn reports a connection; without one the
     * method returns with no playback and no broadcast.
     */
    private fun startPlay(context: Context, url: String) {
        if (!Utils.checkFileExists(
                QuranAudioPlayer.getCurrentReciter()!!.folder,
                QuranAudioPlayer.getCurrentSurahNo()
            )
        ) {
            if (!Utils.isInternetOn(context)) return

            QuranAudioPlayer.playOnline(context, url)
        } else {
            QuranAudioPlayer.playOffline(
                context,
                Utils.getFilePath(
                    QuranAudioPlayer.getCurrentReciter()!!.folder,
                    QuranAudioPlayer.getCurrentSurahNo()
                )
            )
        }

        // Every start, pause and resume sends the same AudioStatusChanged broadcast with no
        // extras, so a receiver must ask QuranAudioPlayer for the new state.
        sendBroadcast(Intent("AudioStatusChanged"))
    }

    private fun pausePlay() {
        QuranAudioPlayer.pause()
        sendBroadcast(Intent("AudioStatusChanged"))
    }

    private fun resumePlay() {
        QuranAudioPlayer.resume()
        sendBroadcast(Intent("AudioStatusChanged"))
    }

    private fun getReciterName(): String {
        // Returns "---" with no reciter selected, so metadata can still be built.
        if (QuranAudioPlayer.getCurrentReciter() == null) return "---"
        return QuranAudioPlayer.getCurrentReciter()!!.name
    }

    /**
     * Looks up the name in the stored language and closes the helper before building the label.
     * The label is the name followed by the ayah count, read from Constants.ayahCounts at the
     * current surah number and passed through Utils.getLocaleString: a count of 7 gives "<name>
     * (7)" in that form. A missing row gives "------".
     */
    private fun getSurahName(context: Context): String {
        val dbHelper = QuranDbHelper(context)
        val quranModel = dbHelper.getSurahName(
            SettingsStore.getLanguage(context),
            QuranAudioPlayer.getCurrentSurahNo()
        )
        dbHelper.close()

        var surahName = "------"

        if (quranModel != null) {
            val ayahCount = Constants.ayahCounts[QuranAudioPlayer.getCurrentSurahNo()]
            surahName = "${quranModel.surahName} (${Utils.getLocaleString(
                context,
                ayahCount.toString()
            )
            })"
        }

        return surahName
    }

    /**
     * Replaced on each registerFlipSensor call and handed to Compass through setListener.
     */
    var flipSensor: Compass.CompassListener? = null

    /**
     * Companion state belongs to the process, not to one service instance, and can be read or set
     * without a running service.
     */
    companion object {

        var isRunning = false
        var isAzan = false
        /**
         * Selects the texts, volume and audio file for one prayer. It must hold one of the codes
         * listed in getNotificationDataAzan before an azan notification is built.
         */
        var azanCode = 1

        /**
         * Music-stream volume saved by setNewVolumeLevel and written back by restoreOldVolume; the
         * initial value is used if a restore runs first.
         */
        var oldVol = 15

        /**
         * The single azan player: playSoundAzan replaces it, and stopSoundAzan releases it and
         * sets it to null.
         */
        @JvmStatic
        var mp: MediaPlayer? = null

        /**
         * Applies the stored app language first, then returns three entries: the prayer name, the
         * itsTime text followed by the name, and that prayer's stored setting as a string.
         * showNotificationAzan reads the third entry. Any code not listed gives an empty list.
         */
        @JvmStatic
        private fun getNotificationDataAzan(context: Context, code: Int): ArrayList<String> {
            Utils.setLanguageForApp(context, SettingsStore.getLanguage(context))

            val list = ArrayList<String>()

            if (code == Constants.REQ_FAJR) {
                list.add(context.resources.getString(R.string.Fajr))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Fajr))
                list.add("" + SettingsStore.getFajrAzan(context))
            } else if (code == Constants.REQ_SUNRISE) {
                list.add(context.resources.getString(R.string.Sunrise))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Sunrise))
                list.add("" + SettingsStore.getSunrise(context))
            } else if (code == Constants.REQ_DHUR) {
                list.add(context.resources.getString(R.string.Dhuhr))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Dhuhr))
                list.add("" + SettingsStore.getDhurAzan(context))
            } else if (code == Constants.REQ_ASR) {
                list.add(context.resources.getString(R.string.Asr))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Asr))
                list.add("" + SettingsStore.getAsrAzan(context))
            } else if (code == Constants.REQ_MAGRIB) {
                list.add(context.resources.getString(R.string.Maghrib))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Maghrib))
                list.add("" + SettingsStore.getMagribAzan(context))
            } else if (code == Constants.REQ_ISHA) {
                list.add(context.resources.getString(R.string.Isha))
                list.add(context.resources.getString(R.string.itsTime) + " " + context.resources.getString(R.string.Isha))
                list.add("" + SettingsStore.getIshaAzan(context))
            }
            return list
        }

        /**
         * Below Android M there is no policy access to check, so true is returned. From M on,
         * setStreamVolume can throw a SecurityException when the change would alter Do Not Disturb
         * state without notification-policy access, which this method reports.
         */
        @JvmStatic
        fun doNotDisturbAllowed(context: Context): Boolean {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return notificationManager.isNotificationPolicyAccessGranted
            }
            return true
        }

        @JvmStatic
        fun playSoundAzan(context: Context, filePath: String) {

            LogUtil.loge("playSoundAzan: $filePath")

            // Any sound started through AzanAudio, or an earlier azan player, is stopped before
            // this player starts.
            AzanAudio.stopSound()
            stopSoundAzan()

            // A new player each call; the earlier one was released by stopSoundAzan just above.
            mp = MediaPlayer()

            try {
                if (filePath.startsWith("android.resource://")) mp!!.setDataSource(
                    context,
                    Uri.parse(filePath)
                )
                else mp!!.setDataSource(filePath)
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }

            // Set before preparation, which is when MediaPlayer applies the stream type.
            mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)

            try {
                // prepareAsync returns at once, and playback starts later in the prepared
                // listener.
                mp!!.setOnPreparedListener { player -> player.start() }
                mp!!.setOnCompletionListener { }

                mp!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun stopSoundAzan() {

            LogUtil.loge("stopSound")


            // Returns early when there is no player, so repeated stops do nothing.
            if (mp == null) return
            try {
                //check if it is playing or not; a player still preparing, or done, is released too
                if (mp!!.isPlaying) {

                    mp!!.stop()
                }
                // Releases the player whether or not it was playing, then sets mp to null. If an
                // exception is thrown first, mp keeps its old reference.
                mp!!.release()
                mp = null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("tag", "error stop: " + e.message)
            }
        }

        @JvmStatic
        fun setNewVolumeLevel(context: Context) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val maximumSystemVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            oldVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            LogUtil.loge("oldVol: $oldVol")

            val newVolLevel = Utils.getVolume(context, azanCode)
            LogUtil.loge("newVol: $newVolLevel")

            LogUtil.loge("percentage: ${((newVolLevel.toDouble() / maximumSystemVol.toDouble()) * 100).toInt()}")


            // Flag 0 changes the volume without showing the system volume UI.
            if (doNotDisturbAllowed(context)) audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newVolLevel,
                0
            )
        }

        //restore volume
        @JvmStatic
        fun restoreOldVolume(context: Context) {
            // Writes oldVol back under the same policy check; without a prior setNewVolumeLevel,
            // the initial oldVol is applied.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val maximumSystemVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)


            LogUtil.loge(
                "restore: ${((oldVol.toDouble() / maximumSystemVol.toDouble()) * 100).toInt()}"
            )



            if (doNotDisturbAllowed(context)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVol, 0)
            }
        }

    }

    /**
     * The prayer name goes into the title keys and the itsTime text into the artist keys. Indexes
     * 0 and 1 are read, so azanCode must be a listed code.
     */
    private fun initMediaSessionMetadataAzan() {

        val notificationData = getNotificationDataAzan(this, azanCode)
        val title = notificationData[0]
        val body = notificationData[1]


        val metadataBuilder = MediaMetadataCompat.Builder()

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, body)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, title)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, body)

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, body)

        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0)
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 0)

        mMediaSessionCompat!!.setMetadata(metadataBuilder.build())
    }

    private fun startPlayAzan(context: Context) {
        LogUtil.loge("startPlayAzan")


        // Sunrise and any unlisted code map to an empty path. The method then returns with no
        // sound and no flip sensor, after onPlay has already posted the playing notification.
        val filePath: String = when (azanCode) {
            Constants.REQ_FAJR -> SettingsStore.getFajrAudioPath(context)
            Constants.REQ_DHUR -> SettingsStore.getDhurAudioPath(context)
            Constants.REQ_ASR -> SettingsStore.getAsrAudioPath(context)
            Constants.REQ_MAGRIB -> SettingsStore.getMagribAudioPath(context)
            Constants.REQ_ISHA -> SettingsStore.getIshaAudioPath(context)
            else -> ""
        }
        if (filePath.isEmpty()) return

        playSoundAzan(context, filePath)

        // The flip sensor is registered only after playback has been requested.
        if (SettingsStore.isStopAzanOnFlip(context)) {
            registerFlipSensor()
        }
    }

    var inclineGravity = FloatArray(3)
    /**
     * Latest accelerometer values; reset to null on each registration.
     */
    var mGravity: FloatArray? = null
    var mGeomagnetic: FloatArray? = null

    var orientation = FloatArray(3)

    var pitch = 0f
    var roll = 0f

    var compass: Compass? = null

    /**
     * -1 before any reading, 0 after a face-up reading, and 1 after a face-down reading that
     * followed a face-up one.
     */
    var initFace = -1
    var faceDown = false

    /**
     * Resets the face state, so the azan stops only on a face-up to face-down change seen after
     * registration. A phone already lying face down keeps sounding until it is turned up and then
     * down again.
     */
    private fun registerFlipSensor() {

        mGravity = null

        initFace = -1
        faceDown = false

        compass = Compass(this)

        flipSensor = object : Compass.CompassListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    mGravity = event.values
                    // values[2] is the accelerometer z axis: it is positive when the screen faces
                    // up and negative when it faces down, and 0 counts as face up.
                    if (event.values[2] >= 0) {
                        //Face Up;
                        initFace = 0
                        faceDown = false
                    } else {
                        //Face Down;
                        if (initFace == 0) {
                            initFace = 1
                            faceDown = true
                            pausePlayAzan()
                            showPausedNotificationAzan()
                        }
                    }
                }
            }

            override fun onNewAzimuth(azimuth: Float) {}

        }

        compass!!.setListener(flipSensor!!)
        compass!!.start()
    }

    /**
     * Stops the compass but keeps the reference; the next registerFlipSensor creates a new one.
     */
    private fun unregisterFlipSensor() {

        if (compass != null) compass!!.stop()
    }

    /**
     * Releases the azan player and stops the flip sensor. There is no paused azan to resume, and
     * onPlay starts it again from the beginning.
     */
    private fun pausePlayAzan() {
        LogUtil.loge("pausePlayAzan")
        stopSoundAzan()
        unregisterFlipSensor()
    }


    /**
     * A refresh in azan mode always shows the playing notification, whatever the player state.
     */
    private fun updateNotificationAzan() {
        showPlayingNotificationAzan()
    }


    private fun showPlayingNotificationAzan() {

        LogUtil.loge("showPlayingNotificationAzan")


        showNotificationAzan(true)

    }

    private fun showPausedNotificationAzan() {

        LogUtil.loge("showPausedNotificationAzan")

        showNotificationAzan(false)
    }

    /**
     * Built like showNotification, but with MediaStyleHelper.fromAzan, the azan metadata and a
     * different ending. The third entry for azanCode is read, so an unlisted code throws here.
     */
    private fun showNotificationAzan(isPlaying: Boolean) {


        initMediaSessionMetadataAzan()

        val context = this@BackgroundAudioService

        val azanSetting = getNotificationDataAzan(context, azanCode)[2]

        val isAzan: Boolean = azanSetting == "0"
        val isAudio: Boolean = azanSetting == "1"
        val isVibration: Boolean = azanSetting == "2"


        val builder: NotificationCompat.Builder = MediaStyleHelper.fromAzan(context, mMediaSessionCompat!!)


        if (isPlaying) {
            builder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            )
        } else {
            builder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val style = androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0)
            builder.setStyle(
                style.setMediaSession(mMediaSessionCompat!!.sessionToken)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            context,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )
        }

        startForeground(Constants.REQ_NOTIFICATION, builder.build())

        // In azan mode a paused notification ends the service: stopServiceWithNotification removes
        // the notification on O and later, stops the service before O, and clears isAzan.
        if (!isPlaying) stopServiceWithNotification()


    }
}
