/*
 * Plays the azan through BackgroundAudioService from a screen that can appear over the lock screen
 * and wake the display. onCreate stores the optional "code" extra in the service, marks playback
 * as azan and connects a MediaBrowserCompat. The connection callback then builds a controller,
 * pauses QuranAudioPlayer if it is playing, starts playback and finishes. onDestroy starts the
 * service in the foreground and disconnects.
 */
package com.valnozo.Azan

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valnozo.Audio.BackgroundAudioService
import com.valnozo.Audio.QuranAudioPlayer
import com.valnozo.R
import com.valnozo.util.LogUtil

class Transparent : AppCompatActivity() {
    private var mMediaBrowserCompat: MediaBrowserCompat? = null
    private var mMediaControllerCompat: MediaControllerCompat? = null

    /**
     * Runs once the browser binds; a RemoteException here skips the remaining steps, including
     * finish.
     */
    private val mMediaBrowserCompatConnectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            LogUtil.loge("connected")
            super.onConnected()
            try {
                mMediaControllerCompat = MediaControllerCompat(
                        this@Transparent,  /* Context */
                        mMediaBrowserCompat!!.sessionToken
                )
                MediaControllerCompat.setMediaController(this@Transparent, mMediaControllerCompat)

                // Stops Quran recitation first so that it does not play at the same time as the
                // azan.
                if (QuranAudioPlayer.isPlaying()) {
                    QuranAudioPlayer.pause()
                }

                MediaControllerCompat.getMediaController(this@Transparent).transportControls.play()
                finish()
            } catch (e: RemoteException) { }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because Android rejects window features once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_transparent)
        Log.e("tag","transparent")
        // azanCode is overwritten only when the extra is present; otherwise the service keeps its
        // previous value.
        if (intent.hasExtra("code")) {
            BackgroundAudioService.azanCode = intent.getIntExtra("code", 1)
        }

        BackgroundAudioService.isAzan = true
        // The intent extras are passed to the service as root hints.
        mMediaBrowserCompat = MediaBrowserCompat(
                this,
                ComponentName(this, BackgroundAudioService::class.java),
                mMediaBrowserCompatConnectionCallback,
                intent.extras
        )
        mMediaBrowserCompat!!.connect()

    }

    override fun onResume() {
        super.onResume()
        // The flags are reapplied on every resume, so the screen wakes and shows over the keyguard
        // whenever this activity comes to the front.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        BackgroundAudioService.isAzan = true
        ContextCompat.startForegroundService(this, Intent(this, BackgroundAudioService::class.java))
        mMediaBrowserCompat!!.disconnect()

    }
}
