/*
 * Handles taps on the audio notification's buttons, which reach it as broadcasts carrying an
 * "action" extra. The repeat and shuffle actions flip flags on QuranAudioPlayer, and playPause
 * chooses between start, resume and pause from its playing and paused flags. Each of these three
 * then asks AudioService to rebuild the notification so the icons show the new state. The stop
 * action halts playback and stops the service instead.
 */
package com.valnozo.Audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class AudioControlsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        LogUtil.loge("AudioControls")
        LogUtil.loge("action: " + intent.getStringExtra("action"))

        // Any other or missing action value matches no branch, and the broadcast is ignored.
        if (intent.getStringExtra("action") == "repeat") {

            QuranAudioPlayer.isRepeat = !QuranAudioPlayer.isRepeat
            AudioService.updateNotification(context)

        } else if (intent.getStringExtra("action") == "playPause") {

            // This expects a reciter to be selected, because the !! on currentReciter throws when
            // it is null.
            val audioUrl = Utils.getAudioUrl(
                QuranAudioPlayer.currentReciter!!.folder,
                QuranAudioPlayer.currentSurahNo
            )

            // Neither playing nor paused means a fresh start, paused means resume, and anything
            // else counts as playing and pauses.
            if (!QuranAudioPlayer.isPlaying && !QuranAudioPlayer.isPaused) {
                startPlay(context, audioUrl)
            } else if (!QuranAudioPlayer.isPlaying && QuranAudioPlayer.isPaused) {
                resumePlay()
            } else {
                pausePlay()
            }

            AudioService.updateNotification(context)

        } else if (intent.getStringExtra("action") == "stop") {

            stopPlay()

            val intentService = Intent(context, AudioService::class.java)
            context.stopService(intentService)

        } else if (intent.getStringExtra("action") == "shuffle") {

            QuranAudioPlayer.isShuffle = !QuranAudioPlayer.isShuffle
            AudioService.updateNotification(context)

        }
    }

    private fun startPlay(mContext: Context,  url: String) {
        // A downloaded file takes priority over streaming. With no file and no connection,
        // playback silently does not start, but the caller still refreshes the notification.
        if (!Utils.checkFileExists(QuranAudioPlayer.currentReciter!!.folder, QuranAudioPlayer.currentSurahNo)) {

            if (!Utils.isInternetOn(mContext)) {
                return
            }

            QuranAudioPlayer.playOnline(mContext, url)
        } else {
            QuranAudioPlayer.playOffline(
                mContext,
                Utils.getFilePath(
                    QuranAudioPlayer.currentReciter!!.folder,
                    QuranAudioPlayer.currentSurahNo
                )
            )
        }
    }

    private fun pausePlay() {
        QuranAudioPlayer.pause()
    }

    private fun resumePlay() {
        QuranAudioPlayer.resume()
    }

    private fun stopPlay() {
        QuranAudioPlayer.stop()
    }
}
