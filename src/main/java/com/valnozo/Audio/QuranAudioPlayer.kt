/*
 * Plays one surah of the current reciter at a time on a single shared MediaPlayer. It uses a local
 * file when one exists and storage permission is granted; otherwise it streams the url and queues
 * a download. The flags isPlaying, isPaused and currentPosition track that player, and reset()
 * clears them. When a track completes, handleComplete picks the next surah by shuffle, repeat or
 * favourite order, starts it through startPlay and then notifies every registered AudioCallbacks
 * listener. A second MediaPlayer only probes the length of remote urls.
 */
package com.valnozo.Audio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build

import androidx.core.content.ContextCompat

import com.valnozo.Audio.model.ReciterModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.File
import java.util.Random

object QuranAudioPlayer {
    /**
     * The one player reused for every surah; playOnline and playOffline give it a data source, and
     * stop() and reset() return it to idle so the next source can be set.
     */
    @get:JvmName("player") var mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Kept apart from mediaPlayer so that probing a url's length never interrupts what is playing.
     */
    var durationPlayer: MediaPlayer = MediaPlayer()
    /** The url durationPlayer was last given. */
    var durationUrl: String? = null
    @get:JvmName("playing") var isPlaying = false
    @get:JvmName("paused") var isPaused = false
    /**
     * Milliseconds; pause() saves it, resume() seeks back to it, and reset() sets it to 0.
     */
    var currentPosition = 0
    /**
     * setCallBacks adds without checking for duplicates, so a listener added twice is notified
     * twice per completion.
     */
    var audioCallbacks = arrayListOf<AudioCallbacks>()
    /**
     * Starts at 1; handleComplete and loadNextSurah overwrite it before calling startPlay, so it
     * names the surah being played.
     */
    @get:JvmName("surahNo") @set:JvmName("surahNo") var currentSurahNo = 1
    /**
     * startPlay and the branches of handleComplete dereference this with !!, so it must be set
     * before playback starts.
     */
    @get:JvmName("reciter") @set:JvmName("reciter") var currentReciter: ReciterModel? = null
    @get:JvmName("repeat") @set:JvmName("repeat") var isRepeat = false
    @get:JvmName("shuffle") @set:JvmName("shuffle") var isShuffle = false
    // The accessor forms that AudioHome and BackgroundAudioService call.
    fun getMediaPlayer() = mediaPlayer
    fun isPlaying() = isPlaying
    fun isPaused() = isPaused
    fun isRepeat() = isRepeat
    fun setRepeat(repeat: Boolean) { isRepeat = repeat }
    fun isShuffle() = isShuffle
    fun setShuffle(shuffle: Boolean) { isShuffle = shuffle }
    fun getCurrentReciter() = currentReciter
    fun setCurrentReciter(reciter: ReciterModel?) { currentReciter = reciter }
    fun getCurrentSurahNo() = currentSurahNo
    fun setCurrentSurahNo(surahNo: Int) { currentSurahNo = surahNo }
    /**
     * Receives the length in milliseconds, or 0 when the url could not be prepared.
     */
    interface GetDuration{
        fun duration(duration: Int)
    }
    /**
     * After each completion handleComplete calls exactly one of these on each listener: onShuffle
     * when shuffle is on, else onRepeat when repeat is on, else onComplete.
     */
    interface AudioCallbacks{
        fun onComplete()
        fun onShuffle()
        fun onRepeat()
    }

    /**
     * The result arrives asynchronously through the callback. If setDataSource or prepareAsync
     * throws, the callback instead receives 0 before this method returns.
     */
    fun getDuration(url: String, duration: GetDuration){

        try {
            // A probe of another url still preparing is dropped, so the player takes this one; a
            // second call for the url being probed leaves that probe running.
            if (durationUrl != url) durationPlayer.reset()
            durationUrl = url
            durationPlayer.setDataSource(url)
            try {
                // The listeners reset durationPlayer after reporting, so the next getDuration call
                // can set a data source again; a failed prepare reports 0.
                durationPlayer.setOnPreparedListener {
                    duration.duration(durationPlayer.duration)
                    durationPlayer.reset()
                }
                durationPlayer.setOnErrorListener { _, _, _ ->
                    duration.duration(0)
                    durationPlayer.reset()
                    true
                }
                durationPlayer.prepareAsync()
            }catch (e: Exception){
                e.printStackTrace()
                duration.duration(0)
                durationPlayer.reset()
            }
        }catch (e: Exception){
            e.printStackTrace()
            // When setDataSource throws (e.g. while the same url is still preparing), the player
            // is not reset here; 0 is still reported.
            duration.duration(0)
        }

    }

    fun setCallBacks(audioCallbacks: AudioCallbacks?){
        if (audioCallbacks == null) return
        this.audioCallbacks.add(audioCallbacks)
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    fun removeCallBacks(audioCallbacks: AudioCallbacks?){
        if (audioCallbacks == null) return
        if (this.audioCallbacks.contains(audioCallbacks)){
            this.audioCallbacks.remove(audioCallbacks)
        }
    }

    /**
     * Uses the local file only when it exists and write permission is granted. Example: the file
     * is missing, so the url is streamed and startDownload is asked to save it to
     * Utils.getFilePath. Without permission startDownload returns at once, so in that branch only
     * streaming happens.
     */
    fun startPlay(context: Context, url: String){
        val reciter = currentReciter!!
        if (!Utils.checkFileExists(reciter.folder, currentSurahNo)){
            playOnline(context, url)
            startDownload(context, url, Utils.getFilePath(reciter.folder, currentSurahNo))
        }else{
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                playOnline(context, url)
                startDownload(context, url, Utils.getFilePath(reciter.folder, currentSurahNo))
            }else{
                playOffline(context, Utils.getFilePath(reciter.folder, currentSurahNo))
            }
        }
    }

    /**
     * Playback begins in the prepared listener, and the completion listener hands control to
     * handleComplete with the same context. Exceptions are only printed.
     */
    fun playOnline(context: Context, url: String){
        // State flags change before prepareAsync finishes, so getCurrentProgress() queries the
        // player while it is still preparing; getDuration() and setPosition() wait until it plays.
        isPlaying = true
        isPaused = false
        try {
            LogUtil.loge("playOnline url: $url")
            mediaPlayer.setDataSource(url)
            try {
                mediaPlayer.setOnPreparedListener {
                    it.start()
                }
                mediaPlayer.setOnCompletionListener {
                    handleComplete(context)
                }
                mediaPlayer.prepareAsync()
            }catch (e: Exception){
                e.printStackTrace()
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Same flow as playOnline, but the data source is a local path.
     */
    fun playOffline(context: Context, filePath: String){
        isPlaying = true
        isPaused = false
        try {
            LogUtil.loge("playOffline filePath: $filePath")
            mediaPlayer.setDataSource(filePath)
            try {
                mediaPlayer.setOnPreparedListener {
                    it.start()
                }
                mediaPlayer.setOnCompletionListener {
                    handleComplete(context)
                }
                mediaPlayer.prepareAsync()
            }catch (e: Exception){
                e.printStackTrace()
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing unless the player is actually playing, so a call while preparing or stopped
     * leaves the flags as they are.
     */
    fun pause(){
        LogUtil.loge("pause")
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            isPaused = true
            isPlaying = false
            currentPosition = mediaPlayer.currentPosition
        }
    }

    /**
     * Relies on isPaused being set by pause(). Because it seeks to the saved currentPosition
     * before starting, a setPosition made while paused takes effect.
     */
    fun resume(){
        if (isPaused) {
            mediaPlayer.seekTo(currentPosition)
            mediaPlayer.start()
            isPlaying = true
            isPaused = false
        }
    }

    /**
     * reset() always runs, even when nothing was playing, so the flags are cleared and the player
     * can take a new data source.
     */
    fun stop(){
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            mediaPlayer.stop()
        }
        reset()
    }

    /**
     * Ignored while the player is preparing or stopped. When paused, the stored position is also
     * updated, so resume() continues from here.
     */
    fun setPosition(position: Int){
        if (mediaPlayer.isPlaying || isPaused){
            currentPosition = position
            mediaPlayer.seekTo(position)
        }
    }

    fun getCurrentProgress(): Int{
        if (isPlaying || isPaused) {
            currentPosition = mediaPlayer.currentPosition
            return currentPosition
        }
        return 0
    }

    /**
     * Milliseconds of the loaded track, or 0 when the player is neither playing nor paused.
     */
    fun getDuration(): Int{
        if (mediaPlayer.isPlaying || isPaused) {
            return mediaPlayer.duration
        }
        return 0
    }

    /**
     * Reads the duration metadata of a local file, in milliseconds. It returns 0 when the file is
     * missing or cannot be opened, and treats an absent duration key as 0.
     */
    fun getDuration(path: String): Long{
        if (!File(path).exists()) return 0
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(path)
        }catch (e: Exception){
            e.printStackTrace()
            metaRetriever.release()
            return 0
        }
        val time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?: "0"
        metaRetriever.release()
        return time.toLong()
    }

    fun reset(){
        mediaPlayer.reset()
        isPlaying = false
        isPaused = false
        currentPosition = 0
    }

    internal fun handleComplete(context: Context){
        // Resetting first puts the player back to idle, so the startPlay call below can set a new
        // data source.
        reset()
        if (currentReciter != null) {
            // Shuffle is checked before repeat, so with both on, a random surah is chosen.
            if (isShuffle){
                LogUtil.loge("shuffle")
                val reciter = currentReciter!!
                val surahs = reciter.surahs.split(",").toTypedArray()
                // split always returns at least one element, so this guard never returns; the loop
                // below relies on at least one non-empty entry.
                if (surahs.isEmpty()) return
                // pick a random non-empty surah other than the current one, or the current one when
                // the reciter has no other
                val others = surahs.any { it.isNotEmpty() && it != currentSurahNo.toString() }
                var random: Int
                do {
                    // Any entry of the split list may be chosen; empty ones are skipped by the
                    // loop condition.
                    random = Random().nextInt(surahs.size)
                }while ((others && surahs[random] == currentSurahNo.toString()) || surahs[random].isEmpty())
                currentSurahNo = surahs[random].toInt()
                startPlay(context, Utils.getAudioUrl(reciter.folder, currentSurahNo))
            }else if (isRepeat){
                LogUtil.loge("repeat")
                val reciter = currentReciter!!
                // Repeat replays the current surah number with the same reciter.
                startPlay(context, Utils.getAudioUrl(reciter.folder, currentSurahNo))
            }else{
                LogUtil.loge("complete")
                loadNextSurah(context)
                val reciter = currentReciter!!
                startPlay(context, Utils.getAudioUrl(reciter.folder, currentSurahNo))
            }
        }
        // Listeners are notified after the next surah has been started. The flags read here match
        // the branch taken above, since neither changes in between.
        audioCallbacks.forEach {
            if (isShuffle){
                it.onShuffle()
            }else if (isRepeat){
                it.onRepeat()
            }else{
                it.onComplete()
            }
        }
    }

    // next favourite surah after the current one, else the first favourite,
    // else the reciter's next surah, wrapping around to the first
    private fun loadNextSurah(context: Context){
        val reciter = currentReciter!!
        // Example: favourites "2,5,9" with current 5 gives 9. With current 9, the first loop finds
        // nothing larger and the second picks 2. An empty favourites string splits to one empty
        // entry, so both loops fall through to the reciter list. The stored value must be non-null
        // because of the !!.
        val favoriteSurahs = SettingsStore.getAudioFavoriteSurahs(context, reciter.folder)!!.split(",").toTypedArray()
        for (i in favoriteSurahs){
            if (i.isNotEmpty() && i.toInt()>currentSurahNo){
                currentSurahNo = i.toInt()
                return
            }
        }
        for (i in favoriteSurahs){
            if (i.isNotEmpty()){
                currentSurahNo = i.toInt()
                return
            }
        }
        val surahs = reciter.surahs.split(",").toTypedArray()
        for (i in surahs){
            if (i.isNotEmpty() && i.toInt()>currentSurahNo){
                currentSurahNo = i.toInt()
                return
            }
        }
        // Wraps to the reciter's first surah, or to the second entry when the list begins with a
        // comma.
        currentSurahNo = if (surahs[0].isNotEmpty()){
            surahs[0].toInt()
        }else surahs[1].toInt()
    }

    /**
     * Returns silently without write permission or without internet. Otherwise it starts
     * DownloadService, as a foreground service from Android O onward. If the service is already
     * running, it sends a broadcast with action AddToQueue that carries the same url and filePath
     * extras.
     */
    fun startDownload(context: Context, url: String, filePath: String){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return
        if (!Utils.isInternetOn(context)) return
        if (!DownloadService.isRunning()){
            val intent = Intent(context, DownloadService::class.java).apply {
                putExtra("url", url)
                putExtra("filePath", filePath)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }else{
            LogUtil.loge("service already running")
            context.sendBroadcast(Intent("AddToQueue").apply {
                putExtra("url", url)
                putExtra("filePath", filePath)
            })
        }

    }
}
