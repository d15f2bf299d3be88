/*
 * Reschedules the app's alarms after the device finishes booting, by calling AzanUtils.setAlarms
 * when the broadcast action is boot-completed; any other action is ignored.
 */
package com.valnozo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil

class BootCompleted : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.loge("BootCompleted: onReceive")
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            AzanUtils.setAlarms(context);

        } else if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            AzanUtils.setAlarms(context);
        }
    }
}
