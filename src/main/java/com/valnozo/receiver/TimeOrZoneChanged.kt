/*
 * Handles clock-set and time-zone broadcasts. It logs which of the two arrived, repeats the same
 * widget re-arm and redraw as MyWidgetReceiver, and then reschedules the azan alarms through
 * AzanUtils.
 */
package com.valnozo.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AlarmUtils
import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.valnozo.widget.MyWidgetProvider

class TimeOrZoneChanged: BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {

		// Any other action skips both log calls but still falls through to the full refresh below.
		if(intent.action == Intent.ACTION_TIME_CHANGED) {
			LogUtil.loge("TIME_SET")
		}else if(intent.action == Intent.ACTION_TIMEZONE_CHANGED){
			LogUtil.loge("TIMEZONE_CHANGED")
		}

		Utils.setLanguageForApp(context, SettingsStore.getLanguage(context))

		// schedule the next widget refresh
		val i = Intent(context, MyWidgetReceiver::class.java)
		// This uses the same request code and target as MyWidgetReceiver, so it replaces that
		// receiver's pending intent and only one refresh chain stays armed.
		val pendingIntent = PendingIntent.getBroadcast(context, Constants.widgetCode, i,
			PendingIntent.FLAG_UPDATE_CURRENT)
		AlarmUtils.setWidgetAlarm(context, 60*1000.toLong(), pendingIntent)

		// redraw the prayer widget
		val thisWidget = ComponentName(context, MyWidgetProvider::class.java)
		val appWidgetManager = AppWidgetManager.getInstance(context)
		val views = RemoteViews(context.packageName, R.layout.prayer_widget)
		appWidgetManager.updateAppWidget(thisWidget, MyWidgetProvider.buildUpdate(context, views))


		// This is called last, after the widget has been redrawn for the new time.
		AzanUtils.setAlarms(context)
	}
}
