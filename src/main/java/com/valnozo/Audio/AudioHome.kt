/*
 * Runs the audio player screen. It picks a reciter and a surah, then starts, pauses, resumes or
 * stops them through the shared QuranAudioPlayer, and mirrors the player's state in the play icon,
 * the seek bar and the elapsed-time label. Four list panels (all reciters, favourite reciters, all
 * surahs, favourite surahs) are switched by the is...Open flags, and at most one of them is open
 * at a time. Tapping a row in a panel stops the current audio, changes currentReciter or
 * currentSurahNo, and plays the new choice. Favourites and last-played choices live in
 * SettingsStore as comma-joined strings keyed by the reciter's folder. Downloads go to
 * DownloadService by intent or by an "AddToQueue" broadcast, and the service's "DownloadCallbacks"
 * broadcasts update whichever surah panel is open.
 */
package com.valnozo.Audio

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.ConnectionCallback
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.chibde.visualizer.BarVisualizer
import com.valnozo.Audio.QuranAudioPlayer.AudioCallbacks
import com.valnozo.Audio.QuranAudioPlayer.GetDuration
import com.valnozo.Audio.adapter.AllRecitersAdapter
import com.valnozo.Audio.adapter.AllSurahsAdapter
import com.valnozo.Audio.adapter.FavoriteRecitersAdapter
import com.valnozo.Audio.adapter.FavoriteSurahsAdapter
import com.valnozo.Audio.database.AudioDb
import com.valnozo.Audio.database.AudioDbHelper
import com.valnozo.Audio.model.FavoriteReciterModel
import com.valnozo.Audio.model.FavoriteSurahModel
import com.valnozo.Audio.model.ReciterModel
import com.valnozo.Audio.model.SurahModel
import com.valnozo.Quran.database.QuranDbHelper
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore.getAudioFavoriteReciters
import com.valnozo.settings.SettingsStore.getAudioFavoriteSurahs
import com.valnozo.settings.SettingsStore.getLanguage
import com.valnozo.settings.SettingsStore.getLastPlayedReciter
import com.valnozo.settings.SettingsStore.getLastPlayedSurah
import com.valnozo.settings.SettingsStore.isAudioFavoriteReciter
import com.valnozo.settings.SettingsStore.isAudioFavoriteSurah
import com.valnozo.settings.SettingsStore.setAudioFavoriteReciters
import com.valnozo.settings.SettingsStore.setAudioFavoriteSurahs
import com.valnozo.settings.SettingsStore.setLastPlayedReciter
import com.valnozo.settings.SettingsStore.setLastPlayedSurah
import com.valnozo.util.LogUtil.loge
import com.valnozo.util.MyTimeUtils.getTimerLabel
import com.valnozo.util.Utils.AlertPopup
import com.valnozo.util.Utils.checkFileExists
import com.valnozo.util.Utils.clickEffect
import com.valnozo.util.Utils.deleteDirectoryWithFiles
import com.valnozo.util.Utils.getAudioButtonRound
import com.valnozo.util.Utils.getAudioButtonRoundSel
import com.valnozo.util.Utils.getAudioPlayBlock
import com.valnozo.util.Utils.getAudioUrl
import com.valnozo.util.Utils.getFilePath
import com.valnozo.util.Utils.getFillCircle
import com.valnozo.util.Utils.getFreeSpace
import com.valnozo.util.Utils.getLocaleString
import com.valnozo.util.Utils.getParentDir
import com.valnozo.util.Utils.getThumb
import com.valnozo.util.Utils.getTopMenu
import com.valnozo.util.Utils.isInternetOn
import com.valnozo.util.Utils.roundDouble
import com.valnozo.util.Utils.setFloatingButtonIconColor
import com.valnozo.util.Utils.setIconColor
import com.valnozo.util.Utils.setSeekbarProgressDrawable
import com.valnozo.util.Utils.setTintColor
import com.valnozo.util.Utils.showAlertPopup

import java.io.File

/**
 * onCreate must run before onResume, because loadScreenData needs the database helpers, the
 * listeners and the registered callbacks that onCreate sets up. onDestroy releases those same
 * objects.
 */
class AudioHome : BaseActivity() {

    /**
     * Each adapter stays null until its panel is first shown. After that it is reused through its
     * update methods, so a member that dereferences an adapter with !! relies on that panel having
     * been opened at least once.
     */
    var allRecitersAdapter: AllRecitersAdapter? = null
    var favoriteRecitersAdapter: FavoriteRecitersAdapter? = null
    var allSurahsAdapter: AllSurahsAdapter? = null
    var favoriteSurahsAdapter: FavoriteSurahsAdapter? = null
    /**
     * Both helpers are opened in onCreate and closed in onDestroy. Every lookup of reciters and
     * surah names in between goes through them.
     */
    var audioDbHandler: AudioDbHelper? = null
    var quranDbHandler: QuranDbHelper? = null
    /**
     * Stays null until initCurrentReciter or a reciter-list tap sets it. reciterFolder turns null
     * into an empty folder key, and many handlers return early when this is null.
     */
    var currentReciter: ReciterModel? = null
    /**
     * Starts at 1 but is normally overwritten by initCurrentSurah or loadPlayingReciterAndSurah.
     * It is also used as a direct index into Constants.ayahCounts.
     */
    var currentSurahNo = 1
    /**
     * The toggle methods keep at most one of these four flags true. Opening a panel clears the
     * other three, and closing a panel clears only its own flag. DownloadCallbacks and the
     * favourite handlers read the flags to decide which adapter to refresh.
     */
    var isAllRecitersOpen = false
    var isFavoriteRecitersOpen = false
    var isAllSurahsOpen = false
    var isFavoriteSurahsOpen = false
    /**
     * Local copies of the player's repeat and shuffle flags, used only to pick the button
     * background. loadScreenData re-reads them from QuranAudioPlayer each time the screen resumes.
     */
    var isRepeat = false
    var isShuffle = false
    /**
     * timerRunnable reposts itself every 1000 ms for as long as it is not removed. timerResume
     * only decides whether a tick refreshes the label and seek bar. Pausing therefore freezes the
     * display without stopping the tick chain, and only stopTimer removes it.
     */
    var timerHandler: Handler? = null
    var timerRunnable: Runnable? = null
    var timerResume = false
    /**
     * Read once when the activity is constructed. setPlayer checks the session id on a fresh
     * getMediaPlayer call but passes this stored instance's id to the visualizer.
     */
    val mediaPlayer: MediaPlayer = QuranAudioPlayer.getMediaPlayer()
    var barVisualizer: BarVisualizer? = null
    /**
     * Built and connected in onCreate and disconnected in onDestroy. The controller is only
     * created once the connection callback reports success.
     */
    private var mMediaBrowserCompat: MediaBrowserCompat? = null
    private var mMediaControllerCompat: MediaControllerCompat? = null
    /**
     * Kept in a field so onDestroy can hand the exact same object back to
     * QuranAudioPlayer.removeCallBacks.
     */
    var audioCallbacks: AudioCallbacks? = null


    /**
     * Order matters here. The layout must be in place before themeSettings and setClickListeners
     * call findViewById, and the receivers and player callbacks must be registered before onResume
     * starts playback through loadScreenData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every findViewById call in this class depends on this layout, so nothing that touches
        // views may move above this line.
        replaceContentLayout(R.layout.activity_audio_home)

        themeSettings()
        quranDbHandler = QuranDbHelper(this)
        audioDbHandler = AudioDbHelper(this)
        setClickListeners()
        setAudioCallBacks()
        // Both receivers listen for plain action strings, sent by DownloadService and by the audio
        // side respectively. The receiver objects are property initializers, so they already exist
        // when onCreate runs.
        registerReceiver(DownloadCallbacks, IntentFilter("DownloadCallbacks"))
        registerReceiver(AudioStatusChanged, IntentFilter("AudioStatusChanged"))
        // Clearing this flag lets the early returns in onStop and updateAudioNotification fall
        // through, so this screen's playback drives the notification and the background service.
        BackgroundAudioService.isAzan = false

        // MediaSession
        mMediaBrowserCompat = MediaBrowserCompat(this, ComponentName(this, BackgroundAudioService::class.java), mMediaBrowserCompatConnectionCallback, intent.extras)
        // The connection callback is a property declared near the end of the class, but it is
        // initialized at construction, so it is set before this line. connect is asynchronous, and
        // the media controller only exists after onConnected runs.
        mMediaBrowserCompat!!.connect()

        // Request code 100. The answer lands in onRequestPermissionsResult, which then goes on to
        // ask for RECORD_AUDIO.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this@AudioHome, arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
        }

        barVisualizer = findViewById(R.id.visualizer)
        barVisualizer!!.setColor(ContextCompat.getColor(this, R.color.accent_blue))
        // The visualizer is coloured and configured here but not attached to any audio session
        // yet. setPlayer does that once the microphone permission is known.
        barVisualizer!!.setDensity(70f)

        // Without the RECORD_AUDIO permission the visualizer stays detached until
        // onRequestPermissionsResult sees the permission granted.
        if(isPermitted()){
            setPlayer()
        }
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult treats as the final answer and does
     * not ask again after.
     */
    private fun askPermission() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            !=  PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf<String>(android.Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    // check if app have microphone permission
    private fun isPermitted(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==  PackageManager.PERMISSION_GRANTED
    }

    /**
     * An audio session id of 0 means the shared player has no session to visualize, so attaching
     * is skipped until a later permission answer calls this again.
     */
    private fun setPlayer(){
        if (QuranAudioPlayer.getMediaPlayer().getAudioSessionId() != 0) {
            barVisualizer!!.setPlayer(mediaPlayer.audioSessionId)
        }
    }

    /**
     * Runs every time the screen comes back to the front, so the header, icons and timer follow
     * any playback change made while the activity was hidden.
     */
    override fun onResume() {
        super.onResume()
        loadScreenData()
    }

    /**
     * Handles both request codes alike: reloads the screen, then, after the storage answer, asks
     * for the microphone if still missing, so the storage and microphone prompts come one after
     * the other and the microphone answer is not asked again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Calling loadScreenData here can start playback itself, because with nothing playing or
        // paused it ends in onPlayClick.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        loadScreenData()

        if (requestCode != 1) askPermission()
        if (isPermitted()){
            setPlayer()
        }
    }

    /**
     * Playback state chooses the path. When the player is idle, the reciter and surah are rebuilt
     * from settings and onPlayClick starts playback, so opening the screen with nothing loaded
     * begins playing straight away. When audio is playing or paused, the screen adopts the
     * player's own reciter and surah instead.
     */
    private fun loadScreenData() {
        if (!QuranAudioPlayer.isPlaying() && !QuranAudioPlayer.isPaused()) {
            initCurrentReciter()
            // No reciter means initCurrentReciter is closing the screen: nothing to play.
            if (currentReciter != null) onPlayClick()
        } else {
            loadPlayingReciterAndSurah()
        }
        // Repeat and shuffle are read back from the player rather than kept locally, so toggles
        // made while the screen was away show correctly.
        isRepeat = QuranAudioPlayer.isRepeat()
        toggleRepeatIcon()
        isShuffle = QuranAudioPlayer.isShuffle()
        toggleShuffleIcon()
    }

    /**
     * When the screen leaves the foreground with audio playing or paused, the on-screen timer is
     * stopped and BackgroundAudioService is started as a foreground service to carry the playback.
     * When the service is already running with isAzan set, nothing here touches it.
     */
    override fun onStop() {
        super.onStop()
        if (BackgroundAudioService.isRunning && BackgroundAudioService.isAzan) return
        if (QuranAudioPlayer.isPlaying() || QuranAudioPlayer.isPaused()) {
            // start background service
            stopTimer()
            // Reset just before the service starts, so the service is started for recitation and
            // the following updateAudioNotification is not skipped.
            BackgroundAudioService.isAzan = false
            ContextCompat.startForegroundService(this, Intent(this, BackgroundAudioService::class.java))
        }
        // Runs even when nothing is playing, so the session is sent a pause that matches the
        // stopped player.
        updateAudioNotification()
    }

    /**
     * Maps the player's state onto the media session. Playing sends play, and anything else,
     * including stopped, sends pause. It does nothing while isAzan is set or before onConnected
     * has attached a controller to this activity.
     */
    private fun updateAudioNotification() {
        loge("updateAudioNotification")
        if (BackgroundAudioService.isAzan) return
        if (MediaControllerCompat.getMediaController(this) != null) {
            loge("isPlaying: ${QuranAudioPlayer.isPlaying()}")
            if (QuranAudioPlayer.isPlaying())
                MediaControllerCompat.getMediaController(this).transportControls.play()
            else
                MediaControllerCompat.getMediaController(this).transportControls.pause()
        }
    }

    /**
     * Releases in reverse order of onCreate: the database helpers, then both receivers, then the
     * pending timer ticks, then the player callbacks, and last the media browser connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (quranDbHandler != null) quranDbHandler!!.close()
        if (audioDbHandler != null) audioDbHandler!!.close()
        unregisterReceiver(DownloadCallbacks)
        unregisterReceiver(AudioStatusChanged)
        // A timer a status broadcast restarted after onStop would otherwise go on ticking.
        if (timerHandler != null) timerHandler!!.removeCallbacks(timerRunnable)
        // Removes the same object that setAudioCallBacks registered, so later player events no
        // longer reach this activity's views.
        QuranAudioPlayer.removeCallBacks(audioCallbacks)
        mMediaBrowserCompat!!.disconnect()
    }

    /**
     * Player events arrive through these three callbacks. onShuffle can switch to another reciter
     * and surah, so both are read back from the player. onComplete moves on to the next surah
     * under the same reciter. onRepeat keeps the surah and only restarts the display. After a
     * change, an open surah panel is closed, because its current-surah marker is out of date.
     */
    private fun setAudioCallBacks() {
        audioCallbacks = object : AudioCallbacks {
            override fun onRepeat() {
                loge("onRepeat")
                showPauseIcon()
                startTimer()
            }

            override fun onShuffle() {
                // Shuffle can fire before any reciter has been set on the player, and
                // reciterFolder and the header depend on one.
                if (QuranAudioPlayer.getCurrentReciter() == null) return
                loge("onShuffle")
                currentReciter = QuranAudioPlayer.getCurrentReciter()
                currentSurahNo = QuranAudioPlayer.getCurrentSurahNo()
                // showCurrentSurah also writes the number back to the player and to last-played
                // settings, and refreshes the duration and notification.
                showCurrentSurah(isAudioFavoriteSurah(this@AudioHome, reciterFolder(), currentSurahNo.toString()))
                startTimer()
                if (isAllSurahsOpen) toggleAllSurahs()
                if (isFavoriteSurahsOpen) toggleFavoriteSurahs()
            }

            override fun onComplete() {
                loge("onComplete")
                // Only the surah number changes here, and currentReciter is kept as it is.
                currentSurahNo = QuranAudioPlayer.getCurrentSurahNo()
                showCurrentSurah(isAudioFavoriteSurah(this@AudioHome, reciterFolder(), currentSurahNo.toString()))
                showPauseIcon()
                startTimer()
                if (isAllSurahsOpen) toggleAllSurahs()
                if (isFavoriteSurahsOpen) toggleFavoriteSurahs()
            }
        }
        QuranAudioPlayer.setCallBacks(audioCallbacks)
    }

    /**
     * Applies the theme's tint, icon colours, drawable backgrounds and seek-bar look to the fixed
     * views of the layout. It has to run after replaceContentLayout has put those views in place.
     */
    private fun themeSettings() {
        // Set The Theme
        setTintColor(this, findViewById(R.id.menu))
        setTintColor(this, findViewById(R.id.back))
        setTintColor(this, findViewById(R.id.favoriteReciters))
        setTintColor(this, findViewById(R.id.favoriteSurahs))
        setTintColor(this, findViewById(R.id.repeatImg))
        setTintColor(this, findViewById(R.id.playImg))
        setTintColor(this, findViewById(R.id.shuffleImg))
        setTintColor(this, findViewById(R.id.stopImg))
        setIconColor(this, findViewById(R.id.heartReciter))
        setIconColor(this, findViewById(R.id.heartSurah))
        setFloatingButtonIconColor(this, findViewById(R.id.downloadAllImg))
        setFloatingButtonIconColor(this, findViewById(R.id.cancelAllImg))
        setFloatingButtonIconColor(this, findViewById(R.id.deleteAllImg))

        findViewById<RelativeLayout>(R.id.downloadAll).background = getFillCircle(this)
        findViewById<RelativeLayout>(R.id.cancelAll).background = getFillCircle(this)
        findViewById<RelativeLayout>(R.id.deleteAll).background = getFillCircle(this)
        findViewById<LinearLayout>(R.id.topMenu).background = getTopMenu(this)
        findViewById<ScrollView>(R.id.main).background = getAudioPlayBlock(this)
        findViewById<SeekBar>(R.id.seekbar).thumb = getThumb(this)
        setSeekbarProgressDrawable(this, findViewById<SeekBar>(R.id.seekbar))
        findViewById<RelativeLayout>(R.id.repeat).background = getAudioButtonRound(this)
        findViewById<RelativeLayout>(R.id.play).background = getAudioButtonRound(this)
        findViewById<RelativeLayout>(R.id.stop).background = getAudioButtonRound(this)
        findViewById<RelativeLayout>(R.id.shuffle).background = getAudioButtonRound(this)
    }

    /**
     * Wires each control to its handler, and each handler first runs clickEffect on the tapped
     * view. The listeners only call the on...Click methods below, so all the behaviour lives
     * there.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.menu))
                onMenuClick()
            }
        })
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.back))
                onBackClick()
            }
        })
        findViewById<TextView>(R.id.allReciters).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<TextView>(R.id.allReciters))
                onAllRecitersClick()
            }
        })
        findViewById<ImageView>(R.id.favoriteReciters).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.favoriteReciters))
                onFavoriteRecitersClick()
            }
        })
        findViewById<TextView>(R.id.allSurahs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<TextView>(R.id.allSurahs))
                onAllSurahsClick()
            }
        })
        findViewById<ImageView>(R.id.favoriteSurahs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.favoriteSurahs))
                onFavoriteSurahsClick()
            }
        })
        findViewById<ImageView>(R.id.heartReciter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.heartReciter))
                onHeartReciterClick()
            }
        })
        findViewById<ImageView>(R.id.heartSurah).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<ImageView>(R.id.heartSurah))
                onHeartSurahClick()
            }
        })
        findViewById<RelativeLayout>(R.id.repeat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.repeat))
                onRepeatClick()
            }
        })
        findViewById<RelativeLayout>(R.id.play).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.play))
                onPlayClick()
            }
        })
        findViewById<RelativeLayout>(R.id.stop).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.stop))
                onStopClick()
            }
        })
        findViewById<RelativeLayout>(R.id.shuffle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.shuffle))
                onShuffleClick()
            }
        })
        findViewById<RelativeLayout>(R.id.downloadAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.downloadAll))
                onDownloadAllClick()
            }
        })
        findViewById<RelativeLayout>(R.id.cancelAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.cancelAll))
                onCancelAllClick()
            }
        })
        findViewById<RelativeLayout>(R.id.deleteAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickEffect(findViewById<RelativeLayout>(R.id.deleteAll))
                onDeleteAllClick()
            }
        })
    }

    /**
     * Asks for confirmation, then deletes the parent directory of the current reciter's files with
     * everything in it. showAllSurahs then rebuilds the rows, so each downloaded flag is
     * recomputed through checkFileExists and the floating buttons switch back to Download all.
     */
    private fun onDeleteAllClick() {
        val title: String = resources.getString(R.string.deleteall1)
        val msg: String = resources.getString(R.string.deleteall2)
        showAlertPopup(this, title, msg, object : AlertPopup {
            override fun positive(dialog: DialogInterface) {
                dialog.dismiss()
                // Checked inside the positive answer because the dialog is answered later, and
                // currentReciter may have changed or be null by then.
                if (currentReciter == null) return
                val dir: File = getParentDir(reciterFolder())
                if (dir.exists()) {
                    deleteDirectoryWithFiles(dir.absolutePath)
                }
                showAllSurahs()
            }

            override fun negative(dialog: DialogInterface) {
                dialog.dismiss()
            }
        })
    }

    /**
     * After confirmation, broadcasts a "CancelDownload" action with cancelAll=true. Any
     * "onCancelled" reports that come back through DownloadCallbacks are shown on the rows in the
     * same way as download errors.
     */
    private fun onCancelAllClick() {
        val title: String = resources.getString(R.string.cancelall1)
        val msg: String = resources.getString(R.string.cancelall2)
        showAlertPopup(this, title, msg, object : AlertPopup {
            override fun positive(dialog: DialogInterface) {
                dialog.dismiss()
                // cancel all current downloads
                val intent = Intent("CancelDownload")
                intent.putExtra("cancelAll", true)
                sendBroadcast(intent)
            }

            override fun negative(dialog: DialogInterface) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Runs three checks before anything is queued. Without storage permission it asks for it and
     * stops. Without internet it shows a toast and stops. Otherwise it shows the free space in GB
     * and waits for confirmation before queuing every missing surah.
     */
    private fun onDownloadAllClick() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this@AudioHome, arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            return
        }
        if (!isInternetOn(this)) {
            val msg: String = resources.getString(R.string.no_internet)
            showShortToast(msg)
            return
        }
        val freeSpace: Double = getFreeSpace()
        val title: String = resources.getString(R.string.space1) + ": " + getLocaleString(this, roundDouble(freeSpace)) + " GB"
        val msg: String = resources.getString(R.string.space2)
        showAlertPopup(this, title, msg, object : AlertPopup {
            override fun positive(dialog: DialogInterface) {
                dialog.dismiss()
                // The adapter is told first, then startDownloadAll builds the queue from that same
                // adapter's rows that are not yet downloaded.
                allSurahsAdapter!!.downloadAll()
                startDownloadAll()
            }

            override fun negative(dialog: DialogInterface) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Flips the local flag and, separately, the player's own flag. The two stay in step as long as
     * loadScreenData has synced them on resume.
     */
    private fun onShuffleClick() {
        isShuffle = !isShuffle
        QuranAudioPlayer.setShuffle(!QuranAudioPlayer.isShuffle())
        toggleShuffleIcon()
    }

    /**
     * updateAudioNotification afterwards sends pause to the session, because the player is no
     * longer playing.
     */
    private fun onStopClick() {
        stopPlay()
        updateAudioNotification()
    }

    /**
     * A three-way choice on the player state. Idle starts the current reciter and surah from the
     * URL, paused resumes, and playing pauses. The URL is built every time but only used in the
     * idle case.
     */
    private fun onPlayClick() {
        val url: String = getAudioUrl(reciterFolder(), currentSurahNo)
        if (!QuranAudioPlayer.isPlaying() && !QuranAudioPlayer.isPaused()) {
            startPlay(url)
        } else if (!QuranAudioPlayer.isPlaying() && QuranAudioPlayer.isPaused()) {
            resumePlay()
        } else {
            pausePlay()
        }
    }

    /**
     * Same pattern as onShuffleClick: the local flag and the player's flag are each inverted
     * independently.
     */
    private fun onRepeatClick() {
        isRepeat = !isRepeat
        QuranAudioPlayer.setRepeat(!QuranAudioPlayer.isRepeat())
        toggleRepeatIcon()
    }

    /**
     * Favourite surahs are stored per reciter folder as a comma-joined list. Removing one rebuilds
     * the list with a trailing comma and skips empty entries: ",3,7" without 3 becomes "7,".
     * Adding one appends a comma and the number: "7," plus 12 becomes "7,,12". The empty entry is
     * ignored on every read.
     */
    private fun onHeartSurahClick() {
        if (currentReciter == null) return
        if (isAudioFavoriteSurah(this, reciterFolder(), currentSurahNo.toString())) {
            // remove surah from favorite
            val favoriteSurahs: String = getAudioFavoriteSurahs(this, reciterFolder())!!
            val split: Array<String> = favoriteSurahs.split(",").toTypedArray()
            var newFavoriteSurahs = ""
            for (surahNo in split) {
                if (surahNo.isNotEmpty() && surahNo != currentSurahNo.toString()) {
                    newFavoriteSurahs += "$surahNo,"
                }
            }
            setAudioFavoriteSurahs(this, reciterFolder(), newFavoriteSurahs)
            findViewById<ImageView>(R.id.heartSurah).setImageResource(R.drawable.heart_empty)
        } else {
            // add surah to favorite
            val newFavoriteSurahs: String = getAudioFavoriteSurahs(this, reciterFolder()) + "," + currentSurahNo
            setAudioFavoriteSurahs(this, reciterFolder(), newFavoriteSurahs)
            findViewById<ImageView>(R.id.heartSurah).setImageResource(R.drawable.heart_fill)
        }
        // The all-surahs panel only needs the current row's heart changed. The favourite panel's
        // membership has changed, so that list is rebuilt.
        if (isAllSurahsOpen) {
            if (allSurahsAdapter != null) allSurahsAdapter!!.updateHeart(
                isAudioFavoriteSurah(
                    this,
                    reciterFolder(),
                    currentSurahNo.toString()
                )
            )
        } else if (isFavoriteSurahsOpen) {
            showFavoriteSurahs()
        }
    }

    /**
     * Works like onHeartSurahClick but on the global favourite-reciter list, keyed by folder. It
     * also updates currentReciter.heart, because showFavoriteReciters and
     * loadPlayingReciterAndSurah read that field rather than the settings.
     */
    private fun onHeartReciterClick() {
        if (currentReciter == null) return
        if (isAudioFavoriteReciter(this, reciterFolder())) {
            // remove reciter from favorite
            val favoriteReciters: String = getAudioFavoriteReciters(this)!!
            val split: Array<String> =
                favoriteReciters.split(",").toTypedArray()
            var newFavoriteReciters = ""
            for (folder in split) {
                if (folder.isNotEmpty() && folder != reciterFolder()) {
                    newFavoriteReciters += "$folder,"
                }
            }
            setAudioFavoriteReciters(this, newFavoriteReciters)
            findViewById<ImageView>(R.id.heartReciter).setImageResource(R.drawable.heart_empty)
            currentReciter!!.heart = false
        } else {
            // add reciter to favorite
            val newFavoriteReciters: String =
                getAudioFavoriteReciters(this) + "," + reciterFolder()
            setAudioFavoriteReciters(this, newFavoriteReciters)
            findViewById<ImageView>(R.id.heartReciter).setImageResource(R.drawable.heart_fill)
            currentReciter!!.heart = true
        }
        // The all-reciters adapter is told which folder's heart changed. The favourite panel is
        // rebuilt because a reciter joined or left it.
        if (isAllRecitersOpen) {
            if (allRecitersAdapter != null) allRecitersAdapter!!.updateHeart(
                reciterFolder(),
                isAudioFavoriteReciter(this, reciterFolder())
            )
        } else if (isFavoriteRecitersOpen) {
            showFavoriteReciters()
        }
    }

    /**
     * Each panel button only toggles its panel. Opening one closes the other three, inside the
     * toggle methods.
     */
    private fun onFavoriteSurahsClick() {
        toggleFavoriteSurahs()
    }

    private fun onAllSurahsClick() {
        toggleAllSurahs()
    }

    private fun onFavoriteRecitersClick() {
        toggleFavoriteReciters()
    }

    private fun onAllRecitersClick() {
        toggleAllReciters()
    }

    private fun onBackClick() {
        finish()
    }

    private fun onMenuClick() {
        drawerToggle()
    }

    /**
     * The icon changes first, then the player pauses, then the timer gate closes. The tick chain
     * keeps running, so resumePlay only has to reopen the gate.
     */
    private fun pausePlay() {
        showPlayIcon()
        QuranAudioPlayer.pause()
        pauseTimer()

        updateAudioNotification()
    }

    /**
     * Reopens the timer gate rather than restarting the timer, so the seek bar carries on from
     * where it froze.
     */
    private fun resumePlay() {
        showPauseIcon()
        QuranAudioPlayer.resume()
        resumeTimer()

        updateAudioNotification()
    }

    /**
     * The pause icon and the timer start before a source is chosen. A local file is played only
     * when it exists and storage permission is granted. Otherwise the surah is streamed from the
     * URL, which also queues a download of it.
     */
    private fun startPlay(url: String) {
        showPauseIcon()
        startTimer()
        // Play audio using Internet
        if (!checkFileExists(reciterFolder(), currentSurahNo)) {
            playSurahOnline(url)

        } else {
            // Reading the local file needs storage permission. Without it an existing download is
            // ignored and the surah is streamed instead.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // if permission not granted play online
                playSurahOnline(url)
            } else {
                // Play audio using file
                playSurahOffline()
            }
        }

        updateAudioNotification()
    }

    /**
     * Streams the surah and, at the same time, hands the same URL and the local file path to
     * startDownload, so a later play of this surah can use the file.
     */
    private fun playSurahOnline(url: String) {
        if (!isInternetOn(this)) {
            val msg: String = resources.getString(R.string.no_internet)
            showShortToast(msg)
            return
        }
        // start playing audio online
        QuranAudioPlayer.playOnline(this, url)
        // start downloading this surah
        startDownload(url, getFilePath(reciterFolder(), currentSurahNo))
    }

    private fun playSurahOffline(){
        // start playing audio offline
        QuranAudioPlayer.playOffline(this, getFilePath(reciterFolder(), currentSurahNo))
    }

    /**
     * Public, so other classes holding the activity can queue a single file. It returns silently
     * without storage permission, and shows a toast when offline. If the download service is not
     * running it is started with the url and filePath extras; otherwise the pair is broadcast as
     * "AddToQueue".
     */
    fun startDownload(url: String, filePath: String) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return
        if (!isInternetOn(this)) {
            val msg: String = resources.getString(R.string.no_internet)
            showShortToast(msg)
            return
        }
        if (!DownloadService.isRunning()) {
            val serviceIntent = Intent(this, DownloadService::class.java)
            serviceIntent.putExtra("url", url)
            serviceIntent.putExtra("filePath", filePath)
            // From Android O a service started from the background must be a foreground service,
            // so startForegroundService is used there and startService below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            loge("service already running")
            val addDownload = Intent("AddToQueue")
            addDownload.putExtra("url", url)
            addDownload.putExtra("filePath", filePath)
            sendBroadcast(addDownload)
        }
    }

    /**
     * Builds one queue string from every row not yet downloaded, each row written as "url|path"
     * and followed by a comma. Two missing surahs give "u2|p2,u5|p5,". The string goes to the
     * service either as the colModels extra or in an "AddToQueue" broadcast, matching
     * startDownload.
     */
    private fun startDownloadAll() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this@AudioHome, arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
        }
        var list = ""
        for (model in allSurahsAdapter!!.data) {
            if (!model.downloaded)
                list += getAudioUrl(reciterFolder(), model.surahNo) + "|" +
                        getFilePath(reciterFolder(), model.surahNo) + ","
        }
        if (!DownloadService.isRunning()) {
            val serviceIntent = Intent(this, DownloadService::class.java)
            serviceIntent.putExtra("colModels", list)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            loge("service already running")
            val addDownload = Intent("AddToQueue")
            addDownload.putExtra("colModels", list)
            sendBroadcast(addDownload)
        }
    }

    /**
     * Syncs the screen with a playback change made elsewhere. Playing shows the pause icon and
     * restarts the timer. Paused shows the play icon and freezes the timer. Stopped shows the play
     * icon and resets the seek bar and label.
     */
    private val AudioStatusChanged: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            loge("AudioStatusChanged")
            if (QuranAudioPlayer.isPlaying()) {
                showPauseIcon()
                startTimer()
            } else if (QuranAudioPlayer.isPaused()) {
                showPlayIcon()
                pauseTimer()
            } else {
                showPlayIcon()
                stopTimer()
            }
        }
    }

    /**
     * stopTimer also sets the seek bar and label back to zero, unlike pausePlay, which leaves them
     * frozen.
     */
    private fun stopPlay() {
        showPlayIcon()
        QuranAudioPlayer.stop()
        stopTimer()
    }

    /**
     * stopTimer runs first, which removes any pending tick so only one chain of repeating ticks
     * exists. resumeTimer then opens the gate, a new Handler is created on the calling thread, and
     * one update runs at once so the label does not wait a full second.
     */
    private fun startTimer() {
        stopTimer()
        resumeTimer()
        timerHandler = Handler()
        timerRunnable = object : Runnable {
            override fun run() {
                if (!timerResume) {
                    timerHandler!!.postDelayed(timerRunnable, 1000)
                    return
                }
                updateTimerAndProgress()
                timerHandler!!.postDelayed(timerRunnable, 1000)
            }
        }
        timerHandler!!.postDelayed(timerRunnable, 1000)
        updateTimerAndProgress()
    }

    /**
     * Reads the player position in milliseconds. The seek bar counts whole seconds, so 95,400 ms
     * gives progress 95. A seek bar maximum of 0 means no duration has been loaded yet, so each
     * tick tries again.
     */
    private fun updateTimerAndProgress() {
        // Returns early when the seek bar cannot be found, so a tick does not reach the views
        // below.
        if (findViewById<SeekBar>(R.id.seekbar) == null) return
        val currentProgress: Int = QuranAudioPlayer.getCurrentProgress() // ms
        findViewById<TextView>(R.id.timePassed).setText(getTimerLabel(currentProgress))
        if (findViewById<SeekBar>(R.id.seekbar).max == 0) loadCurrentSurahDuration()
        findViewById<SeekBar>(R.id.seekbar).progress = currentProgress / 1000
    }

    /**
     * Only closes the gate. Ticks keep being posted but skip the update.
     */
    private fun pauseTimer() {
        timerResume = false
    }

    private fun resumeTimer() {
        timerResume = true
    }

    /**
     * Unlike pauseTimer, this removes the posted runnable, and it also zeros the display.
     */
    private fun stopTimer() {
        pauseTimer()
        if (timerHandler != null) timerHandler!!.removeCallbacks(timerRunnable)
        resetSeekbarAndTime()
    }

    /**
     * The zero label goes through getLocaleString, matching the digit style of the other time
     * labels.
     */
    private fun resetSeekbarAndTime() {
        findViewById<SeekBar>(R.id.seekbar).progress = 0
        findViewById<TextView>(R.id.timePassed).setText(getLocaleString(this, "00:00:00"))
    }

    private fun showPlayIcon() {
        findViewById<ImageView>(R.id.playImg).setImageResource(R.drawable.play)
    }

    private fun showPauseIcon() {
        findViewById<ImageView>(R.id.playImg).setImageResource(R.drawable.pause)
    }

    /**
     * The selected background marks shuffle as on. Both icon methods must be called after their
     * flag changes.
     */
    private fun toggleShuffleIcon() {
        if (isShuffle) findViewById<RelativeLayout>(R.id.shuffle)
            .setBackground(getAudioButtonRoundSel(this)) else findViewById<RelativeLayout>(R.id.shuffle).setBackground(
            getAudioButtonRound(this)
        )
    }

    private fun toggleRepeatIcon() {
        if (isRepeat) findViewById<RelativeLayout>(R.id.repeat)
            .setBackground(getAudioButtonRoundSel(this)) else findViewById<RelativeLayout>(R.id.repeat).setBackground(
            getAudioButtonRound(this)
        )
    }

    /**
     * Opening shows the top menu and this panel, hides the other three, clears their flags,
     * rebuilds the list and installs a fresh row listener. Closing hides only this panel and the
     * menu.
     */
    private fun toggleFavoriteSurahs() {
        if (isFavoriteSurahsOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.favoriteSurahsList).visibility = View.GONE
            isFavoriteSurahsOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.favoriteSurahsList).visibility = View.VISIBLE
            findViewById<View>(R.id.allRecitersList).visibility = View.GONE
            findViewById<View>(R.id.favoriteRecitersList).visibility = View.GONE
            findViewById<View>(R.id.allSurahsList).visibility = View.GONE
            isFavoriteSurahsOpen = true
            isAllRecitersOpen = false
            isFavoriteRecitersOpen = false
            isAllSurahsOpen = false
            showFavoriteSurahs()
            findViewById<ListView>(R.id.favoriteSurahsListView).onItemClickListener = object :
                AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Current audio is stopped before the new surah starts. startPlay always
                    // begins fresh playback rather than resuming.
                    if (QuranAudioPlayer.isPlaying() || QuranAudioPlayer.isPaused()) stopPlay()
                    val models: ArrayList<FavoriteSurahModel> = favoriteSurahsAdapter!!.getData()
                    // Guards against a click arriving on an empty adapter.
                    if (models.size == 0) return
                    currentSurahNo = models[position].surahNo
                    showCurrentSurah(isAudioFavoriteSurah(this@AudioHome, reciterFolder(), currentSurahNo.toString()))
                    // The panel is closed before playback starts, so the closed state is already
                    // set when startPlay runs.
                    toggleFavoriteSurahs()
                    startPlay(getAudioUrl(reciterFolder(), currentSurahNo))
                }
            }
        }
    }

    /**
     * Same open and close behaviour as toggleFavoriteSurahs, over the current reciter's full surah
     * list. showAllSurahs also scrolls to the current surah and sets the download buttons.
     */
    private fun toggleAllSurahs() {
        if (isAllSurahsOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.allSurahsList).visibility = View.GONE
            isAllSurahsOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.allSurahsList).visibility = View.VISIBLE
            findViewById<View>(R.id.allRecitersList).visibility = View.GONE
            findViewById<View>(R.id.favoriteRecitersList).visibility = View.GONE
            findViewById<View>(R.id.favoriteSurahsList).visibility = View.GONE
            isAllSurahsOpen = true
            isAllRecitersOpen = false
            isFavoriteRecitersOpen = false
            isFavoriteSurahsOpen = false
            showAllSurahs()
            findViewById<ListView>(R.id.allSurahsListView).onItemClickListener = object :
                AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (QuranAudioPlayer.isPlaying() || QuranAudioPlayer.isPaused()) stopPlay()
                    val models: ArrayList<SurahModel> = allSurahsAdapter!!.data
                    if (models.size == 0) return
                    currentSurahNo = models[position].surahNo
                    showCurrentSurah(isAudioFavoriteSurah(this@AudioHome, reciterFolder(), currentSurahNo.toString()))
                    toggleAllSurahs()
                    startPlay(getAudioUrl(reciterFolder(), currentSurahNo))
                }
            }
        }
    }

    /**
     * Same open and close behaviour, over favourite reciters. Row 0 is always the current reciter,
     * placed first by showFavoriteReciters, so tapping it is ignored. Any other row replaces
     * currentReciter. showCurrentReciter then picks that reciter's last-played or favourite surah,
     * and that surah is played.
     */
    private fun toggleFavoriteReciters() {
        if (isFavoriteRecitersOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.favoriteRecitersList).visibility = View.GONE
            isFavoriteRecitersOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.favoriteRecitersList).visibility = View.VISIBLE
            findViewById<View>(R.id.allRecitersList).visibility = View.GONE
            findViewById<View>(R.id.allSurahsList).visibility = View.GONE
            findViewById<View>(R.id.favoriteSurahsList).visibility = View.GONE
            isFavoriteRecitersOpen = true
            isAllRecitersOpen = false
            isAllSurahsOpen = false
            isFavoriteSurahsOpen = false
            showFavoriteReciters()
            findViewById<ListView>(R.id.favoriteRecitersListView).onItemClickListener = object :
                AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Row 0 is skipped before anything stops, so tapping it leaves the current
                    // playback untouched.
                    if (position == 0) return
                    if (QuranAudioPlayer.isPlaying() || QuranAudioPlayer.isPaused()) stopPlay()
                    val models: ArrayList<FavoriteReciterModel> = favoriteRecitersAdapter!!.getData()
                    if (models.size == 0) return
                    val model: FavoriteReciterModel = models[position]
                    // A favourite row is converted back into a ReciterModel, keeping its heart, so
                    // the rest of the class can treat it like any other reciter.
                    currentReciter = ReciterModel(
                        model.name,
                        model.rewayat,
                        model.letter,
                        model.folder,
                        model.surahsCount,
                        model.surahs,
                        model.heart
                    )
                    showCurrentReciter()
                    toggleFavoriteReciters()
                    startPlay(getAudioUrl(reciterFolder(), currentSurahNo))
                }
            }
        }
    }

    /**
     * The list itself arrives from LoadAllReciters on a background thread. This listener is
     * installed before the data is in place, and reads the adapter only when a row is tapped.
     */
    private fun toggleAllReciters() {
        if (isAllRecitersOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.allRecitersList).visibility = View.GONE
            isAllRecitersOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.allRecitersList).visibility = View.VISIBLE
            findViewById<View>(R.id.favoriteRecitersList).visibility = View.GONE
            findViewById<View>(R.id.allSurahsList).visibility = View.GONE
            findViewById<View>(R.id.favoriteSurahsList).visibility = View.GONE
            isAllRecitersOpen = true
            isFavoriteRecitersOpen = false
            isAllSurahsOpen = false
            isFavoriteSurahsOpen = false
            showAllReciters()
            findViewById<ListView>(R.id.allRecitersListView).onItemClickListener = object :
                AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (QuranAudioPlayer.isPlaying() || QuranAudioPlayer.isPaused()) stopPlay()
                    val models: ArrayList<ReciterModel> = allRecitersAdapter!!.data
                    if (models.size == 0) return
                    // The new reciter's surah number comes from showCurrentReciter through
                    // initCurrentSurah, not from the previous reciter's surah.
                    currentReciter = models[position]
                    showCurrentReciter()
                    toggleAllReciters()
                    startPlay(getAudioUrl(reciterFolder(), currentSurahNo))
                }
            }
        }
    }

    /**
     * The current surah is always the first row, whether or not it is a favourite. The current
     * reciter's favourites follow in stored order, with the current surah skipped and any number
     * the database has no name for left out. Favourites "3,,9" with current surah 9 give rows 9
     * then 3.
     */
    private fun showFavoriteSurahs() {
        if (currentReciter == null) return
        val favoriteSurahs = ArrayList<FavoriteSurahModel>()
        val surahModel: com.valnozo.Quran.model.SurahModel? = quranDbHandler!!.getSurahName(getLanguage(this), currentSurahNo)
        // With no name for the current surah, the panel is left as it was.
        if (surahModel == null) return
        favoriteSurahs.add(
            FavoriteSurahModel(currentSurahNo, surahModel.surahName,
                isAudioFavoriteSurah(this, reciterFolder(), currentSurahNo.toString()),
                checkFileExists(reciterFolder(), currentSurahNo))
        )
        val surahNos: Array<String> = getAudioFavoriteSurahs(this, reciterFolder())!!
            .split(",").toTypedArray()
        for (surahNo in surahNos) {
            if (surahNo.isNotEmpty() && surahNo != currentSurahNo.toString()) {
                val model: com.valnozo.Quran.model.SurahModel? = quranDbHandler!!.getSurahName(getLanguage(this), surahNo.toInt())
                if (model != null) favoriteSurahs.add(
                    FavoriteSurahModel(model.surahNo, model.surahName,
                        isAudioFavoriteSurah(this, reciterFolder(), model.surahNo.toString()),
                        checkFileExists(reciterFolder(), surahNo.toInt()))
                )
            }
        }
        // The adapter is built once and then updated. The ListView gets the adapter again on each
        // rebuild.
        if (favoriteSurahsAdapter == null) {
            favoriteSurahsAdapter = FavoriteSurahsAdapter(this, favoriteSurahs, reciterFolder(),
                currentSurahNo)
            findViewById<ListView>(R.id.favoriteSurahsListView).adapter = favoriteSurahsAdapter
        } else {
            favoriteSurahsAdapter!!.update(favoriteSurahs, reciterFolder(), currentSurahNo)
            findViewById<ListView>(R.id.favoriteSurahsListView).adapter = favoriteSurahsAdapter
        }
    }

    /**
     * Builds one row for each number in the reciter's comma-joined surahs string, each with its
     * localized name, favourite flag and whether the file is on disk. It then scrolls to the
     * current surah and sets the download buttons.
     */
    private fun showAllSurahs() {
        if (currentReciter == null) return
        val surahs = ArrayList<SurahModel>()
        val surahNos: Array<String> = currentReciter!!.surahs.split(",").toTypedArray()
        for (surahNo in surahNos) {
            if (surahNo.isNotEmpty()) {
                val surahModel: com.valnozo.Quran.model.SurahModel? = quranDbHandler!!.getSurahName(getLanguage(this), surahNo.toInt())
                if (surahModel != null) surahs.add(
                    SurahModel(surahNo.toInt(), surahModel.surahName,
                        isAudioFavoriteSurah(this, reciterFolder(), surahNo),
                        checkFileExists(reciterFolder(), surahNo.toInt()))
                )
            }
        }
        if (allSurahsAdapter == null) {
            allSurahsAdapter = AllSurahsAdapter(this, surahs, reciterFolder(), currentSurahNo)
            findViewById<ListView>(R.id.allSurahsListView).adapter = allSurahsAdapter
        } else {
            allSurahsAdapter!!.update(surahs, reciterFolder(), currentSurahNo)
            findViewById<ListView>(R.id.allSurahsListView).adapter = allSurahsAdapter
        }
        // Counts rows before the current surah. When the current surah is not in the list, pos
        // ends at the list size.
        var pos = 0
        for (model in surahs) {
            if (model.surahNo == currentSurahNo) {
                break
            }
            pos++
        }
        findViewById<ListView>(R.id.allSurahsListView).setSelection(pos)
        checkAllSurahsDownloadStatus()
    }

    /**
     * Picks one floating button. If any row is downloading, Cancel all is shown. Otherwise, if any
     * row is missing, Download all is shown. Otherwise Delete all is shown. An empty list counts
     * as all downloaded, so it shows Delete all.
     */
    private fun checkAllSurahsDownloadStatus() {
        if (allSurahsAdapter == null) return
        var isAnyDownloading = false
        var isAllDownloaded = true
        for (model in allSurahsAdapter!!.data) {
            if (!model.downloaded) isAllDownloaded = false
            if (model.downloading) isAnyDownloading = true
        }
        if (isAnyDownloading) {
            findViewById<RelativeLayout>(R.id.downloadAll).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cancelAll).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.deleteAll).visibility = View.GONE
        } else if (!isAllDownloaded) {
            findViewById<RelativeLayout>(R.id.downloadAll).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.cancelAll).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.deleteAll).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.downloadAll).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cancelAll).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.deleteAll).visibility = View.VISIBLE
        }
    }

    /**
     * The current reciter goes first, with its own heart state. The stored favourite folders
     * follow, each looked up in the current language and marked as a favourite, with unknown
     * folders and the current folder skipped.
     */
    private fun showFavoriteReciters() {
        val favoriteReciters = ArrayList<FavoriteReciterModel>()
        if (currentReciter != null)
            favoriteReciters.add(
                FavoriteReciterModel(
                    currentReciter!!.name, currentReciter!!.rewayat, currentReciter!!.letter,
                    reciterFolder(), currentReciter!!.surahsCount, currentReciter!!.surahs,
                    currentReciter!!.heart
                )
            )
        val foldersArray: Array<String> = getAudioFavoriteReciters(this)!!
            .split(",").toTypedArray()
        for (folder in foldersArray) {
            if (folder.isNotEmpty()) {
                val reciterModel: ReciterModel? = audioDbHandler!!.getReciter(getLanguage(this), folder)
                if (reciterModel != null && reciterModel.folder != reciterFolder()) {
                    favoriteReciters.add(
                        FavoriteReciterModel(reciterModel.name, reciterModel.rewayat, reciterModel.letter,
                            reciterModel.folder, reciterModel.surahsCount, reciterModel.surahs, true)
                    )
                }
            }
        }
        if (favoriteRecitersAdapter == null) {
            favoriteRecitersAdapter = FavoriteRecitersAdapter(this, favoriteReciters)
            findViewById<ListView>(R.id.favoriteRecitersListView).adapter = favoriteRecitersAdapter
        } else {
            favoriteRecitersAdapter!!.updateData(favoriteReciters)
            findViewById<ListView>(R.id.favoriteRecitersListView).adapter = favoriteRecitersAdapter
        }
    }

    /**
     * Starts a fresh AsyncTask each call, and an AsyncTask instance can only be executed once.
     */
    private fun showAllReciters() {
        LoadAllReciters().execute()
    }

    /**
     * Loads every reciter on a background thread and marks those whose folder is a favourite. On
     * the main thread it then fills or updates the all-reciters list and scrolls to the current
     * reciter.
     */
    inner class LoadAllReciters : AsyncTask<String, String, ArrayList<ReciterModel>>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        override fun doInBackground(vararg params: String): ArrayList<ReciterModel> {
            val list: ArrayList<ReciterModel> = audioDbHandler!!.getAllReciters(getLanguage(this@AudioHome))
            var pos = 0
            for (model in list) {
                if (isAudioFavoriteReciter(this@AudioHome, model.folder)) {
                    // Index and iteration advance together, so pos always refers to the model
                    // being checked.
                    list[pos].heart = true
                }
                pos++
            }
            return list
        }

        override fun onPostExecute(allRecitersModels: ArrayList<ReciterModel>) {
            super.onPostExecute(allRecitersModels)
            hideProgress()
            // The progress indicator is hidden first, so an empty result or a missing reciter
            // still ends the loading state.
            if (allRecitersModels.size == 0) return
            if (currentReciter == null) return
            if (allRecitersAdapter == null) {
                allRecitersAdapter = AllRecitersAdapter(this@AudioHome, allRecitersModels,
                    reciterFolder())
                findViewById<ListView>(R.id.allRecitersListView).adapter = allRecitersAdapter
            } else {
                allRecitersAdapter!!.updateData(allRecitersModels)
                allRecitersAdapter!!.updateReciter(reciterFolder())
                findViewById<ListView>(R.id.allRecitersListView).adapter = allRecitersAdapter
            }
            // Same search as in showAllSurahs. When the current folder is missing, the selection
            // lands at the list size.
            var pos = 0
            for (model in allRecitersModels) {
                if (model.folder == reciterFolder()) {
                    break
                }
                pos++
            }
            findViewById<ListView>(R.id.allRecitersListView).setSelection(pos)
        }
    }

    /**
     * Dispatches on the "from" extra. Only the surah panel that is open is updated, and the
     * all-surahs panel also recomputes its floating buttons. With neither panel open, the status
     * is dropped, except that an error still shows a toast. "onCancelled" reuses downloadError to
     * reset the row.
     */
    private val DownloadCallbacks: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            val status: String? = intent.getStringExtra("from")
            val url: String = intent.getStringExtra("url") ?: ""
            if (status == "onQueued") {
                if (isAllSurahsOpen) {
                    allSurahsAdapter!!.onQueued(url)
                    checkAllSurahsDownloadStatus()
                } else if (isFavoriteSurahsOpen) {
                    favoriteSurahsAdapter!!.onQueued(url)
                }
            } else if (status == "downloadSuccess") {
                if (isAllSurahsOpen) {
                    allSurahsAdapter!!.downloadSuccess(url)
                    checkAllSurahsDownloadStatus()
                } else if (isFavoriteSurahsOpen) {
                    favoriteSurahsAdapter!!.downloadSuccess(url)
                }
            } else if (status == "downloadProgress") {
                // Progress and time left arrive as strings. The defaults keep a missing extra from
                // passing null to the adapter.
                val progress: String = intent.getStringExtra("progress") ?: "0"
                val timeLeft: String = intent.getStringExtra("timeLeft") ?: ""
                if (isAllSurahsOpen) {
                    allSurahsAdapter!!.downloadProgress(url, progress, timeLeft)
                    checkAllSurahsDownloadStatus()
                } else if (isFavoriteSurahsOpen) {
                    favoriteSurahsAdapter!!.downloadProgress(url, progress, timeLeft)
                }
            } else if (status == "downloadError") {
                val error: String? = intent.getStringExtra("error")
                loge("error: $error")
                if (isAllSurahsOpen) {
                    allSurahsAdapter!!.downloadError(url)
                    checkAllSurahsDownloadStatus()
                } else if (isFavoriteSurahsOpen) {
                    favoriteSurahsAdapter!!.downloadError(url)
                }
                showShortToast("Error: $error")
            } else if (status == "onCancelled") {
                if (isAllSurahsOpen) {
                    allSurahsAdapter!!.downloadError(url)
                    checkAllSurahsDownloadStatus()
                } else if (isFavoriteSurahsOpen) {
                    favoriteSurahsAdapter!!.downloadError(url)
                }
            }
        }
    }

    /**
     * Used when the player already has audio loaded. The screen adopts the player's reciter and
     * surah, shows its header and hearts, and sets the icon from the play or pause state. If the
     * player holds no reciter, it falls back to initCurrentReciter.
     */
    private fun loadPlayingReciterAndSurah() {
        loge("loadPlayingReciterAndSurah")
        if (QuranAudioPlayer.getCurrentReciter() != null) {
            currentReciter = QuranAudioPlayer.getCurrentReciter()
            currentSurahNo = QuranAudioPlayer.getCurrentSurahNo()
            // Read a second time after assignment, so the smart checks below work on a non-null
            // field.
            if (currentReciter == null) return
            showCurrentReciterNameRewaya()
            showCurrentReciterHeart(currentReciter!!.heart)
            showCurrentSurah(
                isAudioFavoriteSurah(
                    this,
                    reciterFolder(),
                    currentSurahNo.toString()
                )
            )
            if (QuranAudioPlayer.isPlaying()) {
                showPauseIcon()
            } else if (QuranAudioPlayer.isPaused()) {
                showPlayIcon()
            }
            // Restarts the timer chain so the seek bar follows the existing playback.
            startTimer()
        } else {
            initCurrentReciter()
        }
    }

    /**
     * Choice of reciter, in order: the last-played folder, then the first non-empty favourite
     * folder, then the database default. If a stored folder is not found in the database, the
     * bundled database is copied back, a toast is shown and the activity finishes, so
     * loadScreenData sees a null reciter and does not play.
     */
    private fun initCurrentReciter() {
        if (getLastPlayedReciter(this).isEmpty()) {
            val favoriteReciters: Array<String> =
                getAudioFavoriteReciters(this)!!.split(",").toTypedArray()
            // Only the first non-empty favourite is tried. A folder that is not found ends the
            // screen rather than moving on to the next favourite.
            for (folder in favoriteReciters) {
                if (folder.isNotEmpty()) {
                    currentReciter = audioDbHandler!!.getReciter(getLanguage(this), folder)
                    if (currentReciter == null) {
                        // restart database
                        showShortToast("Unable to load. Please try again")
                        AudioDb.copyDatabase(this)
                        finish()
                        return
                    }
                    // The heart is recomputed from settings, so a model fresh from the database
                    // matches the stored favourites.
                    if (isAudioFavoriteReciter(this, reciterFolder())) currentReciter!!.heart =
                        true else currentReciter!!.heart = false
                    showCurrentReciter()
                    return
                }
            }
            currentReciter = audioDbHandler!!.getDefaultReciter(getLanguage(this))
            if (isAudioFavoriteReciter(this, reciterFolder())) currentReciter!!.heart =
                true else currentReciter!!.heart = false
            showCurrentReciter()
        } else {
            currentReciter = audioDbHandler!!.getReciter(getLanguage(this), getLastPlayedReciter(this))
            if (currentReciter == null) {
                // restart database
                showShortToast("Unable to load. Please try again")
                AudioDb.copyDatabase(this)
                finish()
                return
            }
            if (isAudioFavoriteReciter(this, reciterFolder())) currentReciter!!.heart =
                true else currentReciter!!.heart = false
            showCurrentReciter()
        }
    }

    /**
     * Publishes the reciter to the player, saves it as last played, refreshes the header and
     * heart, and then picks a surah. The reciter must be saved first, because initCurrentSurah
     * keys its settings by this reciter's folder.
     */
    private fun showCurrentReciter() {
        if (currentReciter == null) return
        QuranAudioPlayer.setCurrentReciter(currentReciter)
        setLastPlayedReciter(this, reciterFolder())
        showCurrentReciterNameRewaya()
        showCurrentReciterHeart(currentReciter!!.heart)
        initCurrentSurah()
    }

    /**
     * Choice of surah for the current reciter, in order: its last-played surah (-1 means none
     * stored), then its first favourite, then the first entry of its own surah list. A list string
     * starting with a comma has an empty first entry, so ",1,2" picks 1 from the second entry.
     */
    private fun initCurrentSurah() {
        if (currentReciter == null) return
        if (getLastPlayedSurah(this, reciterFolder()) != -1) {
            currentSurahNo = getLastPlayedSurah(this, reciterFolder())
            showCurrentSurah(
                isAudioFavoriteSurah(
                    this,
                    reciterFolder(),
                    currentSurahNo.toString()
                )
            )
        } else {
            val favoriteSurahs: Array<String> =
                getAudioFavoriteSurahs(this, reciterFolder())!!.split(",").toTypedArray()
            for (surahNo in favoriteSurahs) {
                if (surahNo.isNotEmpty()) {
                    currentSurahNo = surahNo.toInt()
                    // A surah found in the favourites list is a favourite by definition, so the
                    // heart is passed as true without another settings lookup.
                    showCurrentSurah(true)
                    return
                }
            }
            val surahs: Array<String> = currentReciter!!.surahs.split(",").toTypedArray()
            if (surahs[0].isNotEmpty()) currentSurahNo = surahs[0].toInt() else currentSurahNo =
                surahs[1].toInt()
            showCurrentSurah(false)
        }
    }

    /**
     * Stores the surah on the player and as last played before the name lookup, so the choice is
     * kept even when no name is found. The title reads "name (ayah count)" in locale digits, so a
     * surah with 7 ayahs shows "name (7)". The heart, the duration and the notification are then
     * refreshed.
     */
    private fun showCurrentSurah(favorite: Boolean) {
        QuranAudioPlayer.setCurrentSurahNo(currentSurahNo)
        setLastPlayedSurah(this, reciterFolder(), currentSurahNo)
        val surahModel: com.valnozo.Quran.model.SurahModel? = quranDbHandler!!.getSurahName(getLanguage(this), currentSurahNo)
        if (surahModel == null) return
        val surahName: String = surahModel.surahName
        // Constants.ayahCounts is indexed directly by the surah number, not by number minus one.
        val ayahCount: Int = Constants.ayahCounts[currentSurahNo]
        findViewById<TextView>(R.id.surahName).text = surahName + " (" + getLocaleString(
            this,
            ayahCount.toString()
        ) + ")"
        showCurrentSurahHeart(favorite)
        loadCurrentSurahDuration()
        updateAudioNotification()
    }

    /**
     * Uses the same file and permission test as startPlay, so the duration is read from the same
     * source that will be played.
     */
    private fun loadCurrentSurahDuration() {
        if (currentReciter == null) return
        if (!checkFileExists(reciterFolder(), currentSurahNo)) {
            getOnlineDuration()
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) getOnlineDuration() else getOfflineDuration()
        }
    }

    /**
     * Shows a loading label until the player reports the duration through the callback. Then the
     * seek bar maximum is set in seconds (215,000 ms gives 215), the total time is shown and the
     * drag listener is attached.
     */
    private fun getOnlineDuration() {
        val url: String = getAudioUrl(reciterFolder(), currentSurahNo)
        findViewById<TextView>(R.id.totalDuration).text = resources.getString(R.string.loading)
        QuranAudioPlayer.getDuration(url, object : GetDuration {
            public override fun duration(duration: Int) {
                findViewById<SeekBar>(R.id.seekbar).max = duration / 1000
                findViewById<TextView>(R.id.totalDuration).setText(
                    getLocaleString(
                        this@AudioHome,
                        getTimerLabel(duration)
                    )
                )
                setSeekbarChangeListener()
            }
        })
    }

    /**
     * A duration of -1 is turned into 0, which leaves the seek bar maximum at 0.
     * updateTimerAndProgress then calls loadCurrentSurahDuration again on every tick.
     */
    private fun getOfflineDuration() {
        var duration: Int = QuranAudioPlayer.getDuration(getFilePath(reciterFolder(), currentSurahNo)).toInt()
        if (duration == -1) duration = 0
        findViewById<SeekBar>(R.id.seekbar).max = duration / 1000
        findViewById<TextView>(R.id.totalDuration).setText(
            getLocaleString(
                this,
                getTimerLabel(duration)
            )
        )
        setSeekbarChangeListener()
    }

    /**
     * Dragging closes the timer gate, so ticks do not move the thumb under the finger. On release
     * the position is sent to the player in milliseconds (thumb 42 gives 42,000 ms) and the gate
     * reopens.
     */
    private fun setSeekbarChangeListener() {
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                pauseTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                QuranAudioPlayer.setPosition(seekBar.progress * 1000) // ms
                resumeTimer()
            }
        })
    }

    /**
     * Looks the reciter up again by folder in the current language rather than using
     * currentReciter's fields, so the name and rewayat follow the language setting.
     */
    private fun showCurrentReciterNameRewaya() {
        val reciterModel: ReciterModel? = audioDbHandler!!
            .getReciter(getLanguage(this), currentReciter!!.folder)
        findViewById<TextView>(R.id.reciterName).text = reciterModel!!.name
        findViewById<TextView>(R.id.rewayat).text = reciterModel.rewayat
    }

    /**
     * Only swaps the drawable. Callers must keep currentReciter.heart and the settings in
     * agreement themselves.
     */
    private fun showCurrentReciterHeart(heart: Boolean) {
        if (heart) findViewById<ImageView>(R.id.heartReciter)
            .setImageResource(R.drawable.heart_fill) else findViewById<ImageView>(
            R.id.heartReciter
        )
            .setImageResource(R.drawable.heart_empty)
    }

    private fun showCurrentSurahHeart(heart: Boolean) {
        if (heart) findViewById<ImageView>(R.id.heartSurah).setImageResource(R.drawable.heart_fill) else findViewById<ImageView>(
            R.id.heartSurah
        ).setImageResource(R.drawable.heart_empty)
    }

    /**
     * Public, so other classes holding the activity can resync both header hearts after changing
     * favourites. The reciter's heart field is rewritten from settings, so later list rebuilds see
     * the same value.
     */
    fun refreshCurrentReciterHearts() {
        if (currentReciter == null) return
        currentReciter!!.heart = isAudioFavoriteReciter(this, reciterFolder())
        showCurrentReciterHeart(currentReciter!!.heart)
        showCurrentSurahHeart(
            isAudioFavoriteSurah(
                this, reciterFolder(), currentSurahNo.toString()
            )
        )
    }

    /**
     * The folder is the key for every favourite, last-played and file-path lookup in this class.
     * With no reciter it is an empty string.
     */
    private fun reciterFolder(): String {
        return if (currentReciter == null) "" else currentReciter!!.folder
    }

    /**
     * On connection, a controller is built from the session token and attached to this activity,
     * which makes MediaControllerCompat.getMediaController(this) return it. The current play or
     * pause state is then pushed. If a RemoteException occurs, no controller is attached and
     * updateAudioNotification keeps returning without effect.
     */
    private val mMediaBrowserCompatConnectionCallback: ConnectionCallback = object : ConnectionCallback() {
        public override fun onConnected() {
            super.onConnected()
            try {
                mMediaControllerCompat = MediaControllerCompat(this@AudioHome, mMediaBrowserCompat!!.sessionToken)
                MediaControllerCompat.setMediaController(this@AudioHome, mMediaControllerCompat)
                updateAudioNotification()
            } catch (e: RemoteException) {
            }
        }
    }
}
