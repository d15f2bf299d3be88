/*
 * Handles a scheduled azan alarm broadcast. onReceive ignores it when the code extra is missing,
 * when it arrives more than 30 minutes after its scheduled time, when notifications are off, or
 * when the matching prayer's azan setting is not 1. Otherwise it takes a 30-second wake lock,
 * opens the Transparent activity with the code, broadcasts the plain "Azan" action and calls
 * AzanUtils.setAlarms to schedule alarms again.
 */
package com.valnozo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.valnozo.Azan.Transparent
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil

class AzanAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.loge("AzanAlarm: onReceive")
        val alarmCode = intent.getIntExtra(Constants.key_azan_alarm_code, 0)

        if (alarmCode == 0)
            return
        if (intent.hasExtra(Constants.key_azan_alarm_time)) {

            val timeExtra = intent.getStringExtra(Constants.key_azan_alarm_time)
            if (timeExtra != null) {
                val scheduledMillis = timeExtra.toLong()
                // if time > 30 minutes => dont play azan
                if (System.currentTimeMillis() > scheduledMillis + (30 * 60 * 1000)) {
                    return
                }
            }

        }

        if (!SettingsStore.isAllowNotifications(context)) {
            return
        }

        // Each setting counts as enabled only when it equals exactly 1; a code outside the six
        // REQ_ constants skips this check.
        val fajrAzanOn = SettingsStore.getFajrAzan(context) == 1
        val sunriseAzanOn = SettingsStore.getSunrise(context) == 1
        val dhurAzanOn = SettingsStore.getDhurAzan(context) == 1
        val asrAzanOn = SettingsStore.getAsrAzan(context) == 1
        val maghribAzanOn = SettingsStore.getMagribAzan(context) == 1
        val ishaAzanOn = SettingsStore.getIshaAzan(context) == 1

        if (alarmCode == Constants.REQ_FAJR) {
            if (!fajrAzanOn) {
                return
            }
        } else if (alarmCode == Constants.REQ_SUNRISE) {
            if (!sunriseAzanOn) {
                return
            }
        } else if (alarmCode == Constants.REQ_DHUR) {
            if (!dhurAzanOn) {
                return
            }
        } else if (alarmCode == Constants.REQ_ASR) {
            if (!asrAzanOn) {
                return
            }
        } else if (alarmCode == Constants.REQ_MAGRIB) {
            if (!maghribAzanOn) {
                return
            }
        } else if (alarmCode == Constants.REQ_ISHA) {
            if (!ishaAzanOn) {
                return
            }
        }



        getWakeLock(context)
        val intentAlarm = Intent(context, Transparent::class.java)
        intentAlarm.putExtra("code", alarmCode)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
        // rather than from an activity.
        intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intentAlarm)
        context.sendBroadcast(Intent("Azan"))

        // Rescheduling is reached only after the azan has been started.
        AzanUtils.setAlarms(context)
    }

    private fun getWakeLock(context: Context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val mWakeLock: PowerManager.WakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Valnozo:Azan"
        )
        // The 30,000 ms timeout releases the lock on its own; that is ten times longer than the
        // alert receiver's lock.
        mWakeLock.acquire(30000)
    }
}
