/*
 * Refreshes the prayer widget and keeps refreshing it. Each broadcast re-arms an alarm that sends
 * the same broadcast back to this receiver, then redraws every widget instance from
 * MyWidgetProvider.buildUpdate.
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
import com.valnozo.util.Utils
import com.valnozo.widget.MyWidgetProvider

class MyWidgetReceiver: BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {

		// This runs before the views are built, so any locale it applies is already in effect for
		// the strings that buildUpdate loads.
		Utils.setLanguageForApp(context, SettingsStore.getLanguage(context))

		// schedule the next widget refresh
		val i = Intent(context, MyWidgetReceiver::class.java)
		// The fixed request code and explicit target make this match any earlier pending intent,
		// so FLAG_UPDATE_CURRENT reuses it rather than creating a second one.
		val pendingIntent = PendingIntent.getBroadcast(context, Constants.widgetCode, i,
			PendingIntent.FLAG_UPDATE_CURRENT)
		// 60*1000 gives 60000 ms.
		AlarmUtils.setWidgetAlarm(context, 60*1000.toLong(), pendingIntent)

		// redraw the prayer widget
		val thisWidget = ComponentName(context, MyWidgetProvider::class.java)
		val appWidgetManager = AppWidgetManager.getInstance(context)
		val views = RemoteViews(context.packageName, R.layout.prayer_widget)
		// Passing a ComponentName rather than widget ids updates every placed instance of this
		// provider at once.
		appWidgetManager.updateAppWidget(thisWidget, MyWidgetProvider.buildUpdate(context, views))
	}
}
