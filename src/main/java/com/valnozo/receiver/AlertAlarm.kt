/*
 * Turns a scheduled prayer-time alert broadcast into a notification with its own sound. onReceive
 * drops the broadcast when it has no alert code, arrives more than 30 minutes late, notifications
 * are off, or the matching before/after alert setting is off. Otherwise it builds a title and
 * description through getBeforeAlertData or getAfterAlertData, takes a short wake lock and calls
 * showAlert. showAlert plays the chosen sound through playAlertSound rather than through the
 * notification, and on Android O and later attaches a newly created silent channel. The volume
 * helpers share the oldVol field, so restoreOldVolume only restores what an earlier
 * setNewVolumeLevel on the same instance saved.
 */
package com.valnozo.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.main.MainActivity
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.IOException
import java.util.ArrayList

/**
 * Expects extras for the alert code, the alert type (1 means before a prayer, any other value
 * after), the minute count and, optionally, the scheduled time as a millisecond string.
 */
class AlertAlarm : BroadcastReceiver() {

    // 1800000 =>>>>> (30 * 60 * 1000)
    // 30 minutes
    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.loge("AlertAlarm: onReceive")
        // A missing code extra reads as 0 and the broadcast is then ignored; a missing minute
        // count reads as 0 and is shown as 0 minutes.
        val alertCode = intent.getIntExtra(Constants.key_alert_alarm_code, 0)
        val type = intent.getIntExtra(Constants.key_alert_type, 0)
        val min = intent.getIntExtra(Constants.key_alert_min, 0)
        if (alertCode == 0)
            return

        // Late-delivery check: the time extra is the scheduled moment in epoch milliseconds, and
        // anything received more than 1,800,000 ms after it is dropped. Example: an alert
        // scheduled for 12:00:00 that is received at 12:31 is ignored, while one received at 12:29
        // is shown. Without the extra, no age check is done.
        if (intent.hasExtra(Constants.key_alert_time)) {
            val timeExtra = intent.getStringExtra(Constants.key_alert_time)
            if (timeExtra != null) {
                val scheduledMillis = timeExtra.toLong()
                if (System.currentTimeMillis() > scheduledMillis + (30 * 60 * 1000)) {
                    return
                }
            }
        }

        if (!SettingsStore.isAllowNotifications(context)) {
            Log.e("tag", "notification dismissed: not allowed")
            return
        }

        // check whether this alert is enabled
        if (type == 1) { // before
            val fajrAlert = SettingsStore.isAllowFajrAlert(context)
            val sunriseAlert = SettingsStore.isAllowSunriseAlert(context)
            val dhurAlert = SettingsStore.isAllowDhurAlert(context)
            val asrAlert = SettingsStore.isAllowAsrAlert(context)
            val magribAlert = SettingsStore.isAllowMagribAlert(context)
            val ishaAlert = SettingsStore.isAllowIshaAlert(context)
            if (alertCode == Constants.REQ_BEFORE_FAJR) {
                if (!fajrAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_BEFORE_SUNRISE) {
                if (!sunriseAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_BEFORE_DHUR) {
                if (!dhurAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_BEFORE_ASR) {
                if (!asrAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_BEFORE_MAGRIB) {
                if (!magribAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_BEFORE_ISHA) {
                if (!ishaAlert) {
                    return
                }
            }
        } else { // after
            val fajrAlert = SettingsStore.isAllowFajrAlert2(context)
            val sunriseAlert = SettingsStore.isAllowSunriseAlert2(context)
            val dhurAlert = SettingsStore.isAllowDhurAlert2(context)
            val asrAlert = SettingsStore.isAllowAsrAlert2(context)
            val magribAlert = SettingsStore.isAllowMagribAlert2(context)
            val ishaAlert = SettingsStore.isAllowIshaAlert2(context)

            if (alertCode == Constants.REQ_AFTER_FAJR) {
                if (!fajrAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_AFTER_SUNRISE) {
                if (!sunriseAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_AFTER_DHUR) {
                if (!dhurAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_AFTER_ASR) {
                if (!asrAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_AFTER_MAGRIB) {
                if (!magribAlert) {
                    return
                }
            } else if (alertCode == Constants.REQ_AFTER_ISHA) {
                if (!ishaAlert) {
                    return
                }
            }
        }

        // Both builders add exactly two strings, title then description, for each of the six codes
        // they recognise, so data[0] and data[1] rely on alertCode being one of those.
        val data: java.util.ArrayList<String>
        if (type == 1) {
            data = getBeforeAlertData(context, alertCode, min)
        } else {
            data = getAfterAlertData(context, alertCode, min)
        }

        val title: String = data[0]
        val desc: String = data[1]

        getWakeLock(context)

        showAlert(context, title, desc, type)
    }

    /**
     * Acquires a partial wake lock with a 3000 ms timeout; the timeout is what releases it, since
     * no reference to the lock is kept.
     */
    private fun getWakeLock(context: Context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val mWakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Valnozo:Alert"
        )
        mWakeLock.acquire(3000)
    }

    /**
     * Switches the app's resources to the stored language first, so every getString below returns
     * text in the user's chosen language. The title is the prayer name. The description is
     * timeRem, ": ", the minute count passed through Utils.getLocaleString, a space and the
     * minutes word, so beforeMin 15 gives timeRem + ": " + getLocaleString("15") + " " + minutes.
     * An unrecognised code returns an empty list.
     */
    private fun getBeforeAlertData(context: Context, alertCode: Int, beforeMin: Int): java.util.ArrayList<String>{
        val lang = SettingsStore.getLanguage(context)
        Utils.setLanguageForApp(context, lang)

        val strs = ArrayList<String>()
        if (alertCode == Constants.REQ_BEFORE_FAJR) {
            strs.add(context.resources.getString(R.string.Fajr))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_BEFORE_SUNRISE) {
            strs.add(context.resources.getString(R.string.Sunrise))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_BEFORE_DHUR) {
            strs.add(context.resources.getString(R.string.Dhuhr))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_BEFORE_ASR) {
            strs.add(context.resources.getString(R.string.Asr))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_BEFORE_MAGRIB) {
            strs.add(context.resources.getString(R.string.Maghrib))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_BEFORE_ISHA) {
            strs.add(context.resources.getString(R.string.Isha))
            strs.add(context.resources.getString(R.string.timeRem) + ": "
                    + Utils.getLocaleString(context, beforeMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        }

        return strs
    }


    /**
     * Mirrors getBeforeAlertData for the REQ_AFTER_ codes and uses timeSince in place of timeRem,
     * so afterMin 10 yields timeSince, ": ", the localized "10" and the minutes word.
     */
    private fun getAfterAlertData(context: Context, alertCode: Int, afterMin: Int): java.util.ArrayList<String>{
        val lang = SettingsStore.getLanguage(context)
        Utils.setLanguageForApp(context, lang)

        val strs = ArrayList<String>()
        if (alertCode == Constants.REQ_AFTER_FAJR) {
            strs.add(context.resources.getString(R.string.Fajr))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_AFTER_SUNRISE) {
            strs.add(context.resources.getString(R.string.Sunrise))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_AFTER_DHUR) {
            strs.add(context.resources.getString(R.string.Dhuhr))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_AFTER_ASR) {
            strs.add(context.resources.getString(R.string.Asr))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_AFTER_MAGRIB) {
            strs.add(context.resources.getString(R.string.Maghrib))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        } else if (alertCode == Constants.REQ_AFTER_ISHA) {
            strs.add(context.resources.getString(R.string.Isha))
            strs.add(context.resources.getString(R.string.timeSince) + ": "
                    + Utils.getLocaleString(context, afterMin.toString()) + " " + context.resources.getString(R.string.minutes)
            )
        }

        return strs
    }

    /**
     * Builds and posts the alert notification; tapping it opens MainActivity. The pending intent
     * always uses request code 0 with FLAG_UPDATE_CURRENT, so every alert shares and refreshes the
     * same pending intent.
     */
    fun showAlert(context: Context, title: String, desc: String, type: Int) {
        Log.e("tag", "showAlert")
        val notificationIntent = Intent(context, MainActivity::class.java)
        val resultPendingIntent = PendingIntent.getActivity(
            context, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val mBuilder = NotificationCompat.Builder(context)
        mBuilder.setContentTitle(title)

        mBuilder.setContentText(desc)
        mBuilder.setAutoCancel(true)

        if (SettingsStore.isVibrate(context)) {
            // The first value is the delay before vibrating and the second is the vibration
            // length, so the device waits 1 s and then vibrates for 1 s.
            val pattern = longArrayOf(1000, 1000)
            mBuilder.setVibrate(pattern)
        }

        // The large icon and accent colour are set only on Lollipop and newer; older versions get
        // just the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.resources.getColor(R.color.white))
            mBuilder.setSmallIcon(R.drawable.not_icon_small)
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.not_icon_large))
        } else {
            mBuilder.setSmallIcon(R.drawable.not_icon_small)
        }

        mBuilder.setContentIntent(resultPendingIntent)

        // selected sound
        val soundPosition = if (type == 1) SettingsStore.getAlertAudio(context).toInt() else SettingsStore.getAlertAudio2(context).toInt()
        val alertSound = Utils.getAlertSoundUri(context, soundPosition)

        // The tone starts through MediaPlayer before the notification is posted, and the
        // notification itself is silent (null sound, lights only), so the tone is not heard twice.
        playAlertSound(context, alertSound.toString())
        mBuilder.setSound(null)
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS) // sound is played separately
        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android O the channel controls sound and vibration, and a notification without a
        // channel is not shown, so the channel is created and set on the builder before build().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, mNotifyMgr, mBuilder)
        }
        // A fixed notification id means a new alert replaces any alert still on screen.
        mNotifyMgr.notify(Constants.REQ_NOTIFICATION_ALERT, mBuilder.build())
    }

    /**
     * Creates the high-importance channel of the alerts. Its id and name are "channel-N", where N
     * is 1 with the vibrate setting on and 0 with it off, since a channel's vibration can't change
     * once it is created; creating it again changes nothing. The channel is
     * silent because the sound comes from playAlertSound, it is shown in full on the lock screen,
     * and it carries the 1 s/1 s vibration when the vibrate setting is on.
     */
    private fun createNotificationChannel(
        context: Context,
        mNotifyMgr: NotificationManager,
        mBuilder: NotificationCompat.Builder
    ) {

        val num = if (SettingsStore.isVibrate(context)) 1 else 0
        val CHANNEL_ID = "channel-$num"
        val CHANNEL_NAME = "channel-$num"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME, importance
            )
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mChannel.setSound(null, null)

            if (SettingsStore.isVibrate(context)) {
                val mVibratePattern = longArrayOf(1000, 1000)
                mChannel.vibrationPattern = mVibratePattern
                mChannel.enableVibration(true)
                Log.e("tag", "vibrate")
            }
            mNotifyMgr.createNotificationChannel(mChannel)
            mBuilder.setChannelId(CHANNEL_ID)
        } else {
            Log.e("tag", "old version")
        }
    }

    fun playAlertSound(context: Context, filePath: String) {
        LogUtil.loge("playAlertSound: $filePath")
        val mediaPlayer = MediaPlayer()

        try {
            if (filePath.startsWith("android.resource://")) {
                mediaPlayer.setDataSource(context, Uri.parse(filePath))
            } else {
                mediaPlayer.setDataSource(filePath)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            mediaPlayer.release()
            return
        }

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        try {

            // prepareAsync returns at once and playback starts only from the prepared callback, so
            // onReceive is not blocked while the audio loads.
            mediaPlayer.setOnPreparedListener { mediaPlayer.start() }
            // Also called after an error, so the player is released either way.
            mediaPlayer.setOnCompletionListener { mediaPlayer.release() }

            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // audio
    //region volume

    var oldVol = 15

    /**
     * Saves the current music-stream volume into oldVol (default 15), then sets the stream to
     * Utils.getVolume for the given code. The percentage is only logged: newVol 7 with a maximum
     * of 15 logs 46. oldVol is saved even when the change is skipped for lack of
     * notification-policy access. Flags 0 change the volume without showing the volume UI.
     */
    fun setNewVolumeLevel(context: Context, code: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        oldVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        LogUtil.loge("oldVol: $oldVol")
        val newVol = Utils.getVolume(context, code)

        LogUtil.loge("newVol: $newVol")
        val percentage = (newVol.toDouble() / maxVol.toDouble()) * 100


        LogUtil.loge("percentage: " + percentage.toInt())

        if (!doNotDisturbAllowed(context)) {
            return
        }

        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC, // Stream type
            newVol, // Index
            0 // Flags
        )
    }

    /**
     * Writes oldVol back to the music stream. Call setNewVolumeLevel first on the same instance;
     * otherwise the default of 15 is written. The same policy-access check can skip the restore.
     */
    fun restoreOldVolume(context: Context) { // 0 ==> 100
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)


        val percentage = (oldVol.toDouble() / maxVol.toDouble()) * 100
        LogUtil.loge("restore: " + percentage.toInt())
        if (!doNotDisturbAllowed(context)) {
            return
        }
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC, // Stream type
            oldVol, // Index
            0 // Flags
        )

    }

    /**
     * Returns true below Android M. From M onward it returns true only when the app holds
     * notification policy access.
     */
    fun doNotDisturbAllowed(context: Context): Boolean { // false means dnd
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager.isNotificationPolicyAccessGranted) {
                return true
            }
        } else {
            return true
        }
        return false
    }
    //endregion

}
