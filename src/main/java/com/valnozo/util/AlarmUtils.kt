/*
 * Schedules and cancels the app's alarms through the system AlarmManager. Each setter turns a
 * millisecond offset from now into an absolute wall-clock time and picks an API by platform level:
 * setAlarmClock from Marshmallow, setExact from KitKat, and plain set below that. The before and
 * after alert setters shift that time by whole minutes, using the two time helpers at the end. The
 * cancel methods rebuild a broadcast PendingIntent for AzanAlarm or AlertAlarm so the system can
 * match and drop the scheduled alarm. Every method returns silently when the alarm service is
 * unavailable.
 */
package com.valnozo.util

import android.app.AlarmManager
import android.app.AlarmManager.AlarmClockInfo
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.valnozo.receiver.AlertAlarm
import com.valnozo.receiver.AzanAlarm

object AlarmUtils {
    /**
     * Set an alarm for an azan
     * that triggers after [offset] to invoke [pendingIntent]
     */
    fun setAzan(
        context: Context,
        offset: Long,
        pendingIntent: PendingIntent
    ) {
        // A zero or negative offset means the azan time has already passed, so nothing is
        // scheduled.
        if (offset <= 0) return
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        // From Marshmallow on, setAlarmClock is used because alarm-clock alarms fire at the exact
        // time even in Doze. The same PendingIntent is passed as the info's show intent, so it is
        // also what runs when the user taps the alarm in the system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val info = AlarmClockInfo(
                System.currentTimeMillis() + offset,
                pendingIntent
            )
            alarmManager.setAlarmClock(info, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset,
                pendingIntent
            )
        } else {
            alarmManager[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset] =
                pendingIntent
        }
    }

    /**
     * Set an alarm for an alert
     * that triggers at [beforeMin] minutes before [offset] to invoke [pendingIntent]
     */
    fun setBeforeAlert(
        context: Context,
        offset: Long,
        beforeMin: Int,
        pendingIntent: PendingIntent
    ) {
        // Skips alerts whose trigger time would not be in the future. With offset 600000 (10 min)
        // and beforeMin 5, the check gives 600000 - 300000 = 300000 > 0, so the alarm is set for
        // now + 5 min. With beforeMin 15 the result is -300000 and nothing is scheduled.
        if (offset - beforeMin * 60 * 1000 <= 0) return
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val info =
                AlarmClockInfo(getBeforeAlertTime(offset, beforeMin), pendingIntent)
            alarmManager.setAlarmClock(info, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                getBeforeAlertTime(offset, beforeMin),
                pendingIntent
            )
        } else {
            alarmManager[AlarmManager.RTC_WAKEUP, getBeforeAlertTime(
                offset,
                beforeMin
            )] = pendingIntent
        }
    }

    /**
     * Set an alarm for an alert
     * that triggers at [afterMin] minutes after [offset] to invoke [pendingIntent]
     */
    fun setAfterAlert(
        context: Context,
        offset: Long,
        afterMin: Int,
        pendingIntent: PendingIntent
    ) {
        // The offset may be negative here. For an azan 2 minutes past (offset -120000) with
        // afterMin 5, the check gives 300000 - 120000 = 180000 > 0, so the alert still fires 3
        // minutes from now.
        if (afterMin * 60 * 1000 + offset <= 0) return
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val info =
                AlarmClockInfo(getAfterAlertTime(offset, afterMin), pendingIntent)
            alarmManager.setAlarmClock(info, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                getAfterAlertTime(offset, afterMin), pendingIntent
            )
        } else {
            alarmManager[AlarmManager.RTC_WAKEUP, getAfterAlertTime(
                offset,
                afterMin
            )] = pendingIntent
        }
    }

    /**
     * Schedule [service] to update the widget after [offset]
     */
    fun setWidgetAlarm(context: Context, offset: Long, service: PendingIntent) {
        // Unlike the other setters, this one makes no offset check, so a zero or negative offset
        // gives a past time that AlarmManager delivers right away.
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        // RTC is used rather than RTC_WAKEUP, so a widget refresh does not wake a sleeping device
        // and is delivered when the device next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                AlarmManager.RTC,
                System.currentTimeMillis() + offset, service
            )
        } else {
            alarmManager[AlarmManager.RTC, System.currentTimeMillis() + offset] =
                service
        }
    }

    /**
     * Cancel scheduled azan alarm
     */
    fun cancelAzan(context: Context, reqCode: Int) {
        // The system matches alarms by intent (component, action, data, type and categories, but
        // not extras) and by request code. So reqCode must be the one used when the azan alarm was
        // scheduled, with an Intent aimed at AzanAlarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context, reqCode, Intent(context, AzanAlarm::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Cancel scheduled alert alarm
     */
    fun cancelAlert(context: Context, reqCode: Int) {
        // Follows the same matching rule as cancelAzan, but against the AlertAlarm receiver.
        val pendingIntent = PendingIntent.getBroadcast(
            context, reqCode, Intent(context, AlertAlarm::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Returns an absolute epoch time in ms. For example, offset 3600000 and beforeMin 10 give now
     * + 3600000 - 600000 = now + 3000000.
     */
    fun getBeforeAlertTime(offset: Long, beforeMin: Int): Long {
        return System.currentTimeMillis() + offset - beforeMin * 60 * 1000
    }

    /**
     * Works like getBeforeAlertTime but adds the minutes: offset 0 and afterMin 15 give now +
     * 900000.
     */
    fun getAfterAlertTime(offset: Long, afterMin: Int): Long {
        return System.currentTimeMillis() + offset + afterMin * 60 * 1000
    }
}
