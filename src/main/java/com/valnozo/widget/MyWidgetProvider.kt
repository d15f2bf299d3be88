/*
 * Renders a home-screen prayer-times widget and keeps it refreshed. onUpdate makes a tap open
 * MainActivity, fills the views through buildUpdate, and schedules a one-minute widget alarm that
 * broadcasts to MyWidgetReceiver. buildUpdate applies the stored language, sets the azan alarms,
 * then picks the left layout for left-to-right locales and the right layout otherwise. Both layout
 * builders run the same steps: read the stored settings, compute today's times and the upcoming
 * prayer, show one layout and hide the other, then fill names, countdown, progress, highlight,
 * times and hijri date. The code of the two builders differs only in view IDs, so a change to one
 * must be copied to the other.
 */
package com.valnozo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.main.MainActivity
import com.valnozo.receiver.MyWidgetReceiver
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AlarmUtils
import com.valnozo.util.AzanUtils
import com.valnozo.util.MyTimeUtils
import com.valnozo.util.Utils
import java.util.Calendar
import java.util.Date

/**
 * Widget entry point; every rendering helper sits in the companion object so code other than the
 * provider can reuse it.
 */
class MyWidgetProvider: AppWidgetProvider() {

    /**
     * Builds a fresh RemoteViews and applies it to every widget instance in appWidgetIds, so all
     * placed copies show identical content.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.e("tag", "onUpdate")
        // The language is applied before any getString call below, so the labels resolve in the
        // language chosen in settings rather than the device default.
        Utils.setLanguageForApp(context, SettingsStore.getLanguage(context))
        val remoteViews = RemoteViews(context.packageName, R.layout.prayer_widget)
        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        // The click target is the root view R.id.parent, so a tap anywhere on the widget opens
        // MainActivity.
        remoteViews.setOnClickPendingIntent(R.id.parent, pendingIntent)
        val updatedRemoteViews = buildUpdate(context, remoteViews)
        val intent = Intent(context, MyWidgetReceiver::class.java)
        // A fixed request code with FLAG_UPDATE_CURRENT makes each onUpdate produce the same
        // PendingIntent identity, updated in place rather than created as a new one.
        val widgetPendingIntent = PendingIntent.getBroadcast(context, Constants.widgetCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // 1000 * 60 = 60,000 ms, i.e. one minute, handed to AlarmUtils together with the broadcast
        // intent built just above.
        AlarmUtils.setWidgetAlarm(context, (1000 * 60).toLong(), widgetPendingIntent)
        // Applied after buildUpdate has finished, so the launcher receives the fully populated
        // views in one update.
        appWidgetManager.updateAppWidget(appWidgetIds, updatedRemoteViews)
    }

    companion object {
        /**
         * Sets the language itself, so callers other than onUpdate also get localized strings. It
         * then calls AzanUtils.setAlarms on every build, before drawing. It returns whichever
         * layout builder matches the text direction. Each builder mutates the passed RemoteViews
         * and returns that same instance.
         */
        @JvmStatic
        fun buildUpdate(context: Context, remoteViews: RemoteViews): RemoteViews {
            Utils.setLanguageForApp(context, SettingsStore.getLanguage(context))
            AzanUtils.setAlarms(context)
            return if (!Utils.isRTL(context)) {
                buildLeftLayout(context, remoteViews)
            } else {
                buildRightLayout(context, remoteViews)
            }
        }

        /**
         * Fills the right-hand layout, used when Utils.isRTL is true. Its view IDs carry the
         * suffix 1, and it mirrors buildLeftLayout step for step.
         */
        @JvmStatic
        fun buildRightLayout(context: Context, remoteViews: RemoteViews): RemoteViews {
            //load settings
            val locLat = SettingsStore.getCurrentLocationLatitude(context)
            val locLong = SettingsStore.getCurrentLocationLongitude(context)
            val calculationMethod = SettingsStore.getCalculationMethod(context)
            val juristicMethod = SettingsStore.getJuristicMethod(context)
            val highLats = SettingsStore.getHighLats(context)
            val format = SettingsStore.getFormat(context)

            // Calendar.MONTH is zero-based, so the + 1 in both calls below turns it into 1..12
            // (March: 2 becomes 3). Both calls share identical arguments, so the times and the
            // upcoming prayer describe the same day.
            val today = Calendar.getInstance()
            val azanModel = AzanUtils.getAzanTimes(
                context,
                calculationMethod,
                locLat,
                locLong,
                juristicMethod,
                highLats,
                today[Calendar.YEAR],
                today[Calendar.MONTH] + 1,
                today[Calendar.DAY_OF_MONTH],
                format
            )
            val upcomingAzan = AzanUtils.getUpcomingAzan(
                context,
                calculationMethod,
                locLat,
                locLong,
                juristicMethod,
                highLats,
                today[Calendar.YEAR],
                today[Calendar.MONTH] + 1,
                today[Calendar.DAY_OF_MONTH],
                format
            )

            // Both layouts live in one widget layout file; exactly one is VISIBLE and the other is
            // GONE, so the hidden one takes no space.
            remoteViews.setViewVisibility(R.id.leftLayout, View.GONE)
            remoteViews.setViewVisibility(R.id.rightLayout, View.VISIBLE)

            //set location
            val location = SettingsStore.getCurrentLocation(context)
            // An empty stored location means none has been resolved yet, so the searching
            // placeholder is shown instead of a blank.
            if(location.isNotEmpty()){
                remoteViews.setTextViewText(R.id.w_location1, location)
            }else{
                remoteViews.setTextViewText(R.id.w_location1, context.resources.getString(R.string.searching))
            }

            //progress
            val max = (upcomingAzan.totalMillis / (1000 * 60)).toInt()
            // Progress is counted in whole minutes, elapsed from max. Example: totalMillis
            // 3,600,000 gives max 60; remainingMillis 900,000 gives 15, so progress is 45. Integer
            // division truncates, so under one minute left (59,999 ms) counts as 0 and the bar
            // shows full.
            val progress = max - (upcomingAzan.remainingMillis / (1000 * 60)).toInt()
            remoteViews.setInt(R.id.w_prayerProgress1, "setMax",max)
            remoteViews.setInt(R.id.w_prayerProgress1, "setProgress", progress)

            //set prayer names
            remoteViews.setTextViewText(R.id.w_fajr1, context.resources.getString(R.string.Fajr))
            // The Dhuhr row is labeled Jumaa on Fridays.
            if(today[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY){
                remoteViews.setTextViewText(R.id.w_dhuhr1, context.resources.getString(R.string.jumaa))
            }else{
                remoteViews.setTextViewText(R.id.w_dhuhr1, context.resources.getString(R.string.Dhuhr))
            }
            remoteViews.setTextViewText(R.id.w_asr1, context.resources.getString(R.string.Asr))
            remoteViews.setTextViewText(R.id.w_maghrib1, context.resources.getString(R.string.Maghrib))
            remoteViews.setTextViewText(R.id.w_isha1, context.resources.getString(R.string.Isha))

            //set upcoming prayer
            remoteViews.setTextViewText(R.id.w_nextPrayer1, Utils.getLocaleString(context, upcomingAzan.prayer))
            // The hours and minutes left come ready-made from upcomingAzan; they are only passed
            // through getLocaleString, as is the prayer name above.
            remoteViews.setTextViewText(R.id.w_hour1, Utils.getLocaleString(context, upcomingAzan.hoursLeft))
            remoteViews.setTextViewText(R.id.w_min1, Utils.getLocaleString(context, upcomingAzan.minutesLeft))

            //color all background gray
            remoteViews.setInt(R.id.w_fajrP1, "setBackgroundColor", context.resources.getColor(R.color.gray))
            // Every row is reset to gray with black text before the highlight below. This leaves
            // at most one highlighted row, whatever colors the passed RemoteViews already carried.
            remoteViews.setTextColor(R.id.w_fajr1, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_fajrTime1, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_dhuhrP1, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_dhuhr1, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_dhuhrTime1, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_asrP1, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_asr1, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_asrTime1, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_maghribP1, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_maghrib1, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_maghribTime1, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_ishaP1, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_isha1, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_ishaTime1, context.resources.getColor(R.color.black))


            // upcomingAzan.number selects the row to highlight: 1 and 6 both mark Isha, 2 marks
            // Fajr, 3 Dhuhr, 4 Asr and 5 Maghrib. Any other value leaves all rows gray.
            if(upcomingAzan.number == 1){
                //isha is between maghrib and midnight
                remoteViews.setInt(R.id.w_ishaP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_isha1, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_ishaTime1, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 2){
                //fajr is between midnight and sunrise
                val sdf = MyTimeUtils.getSdf(Constants.date_format)
                // The string is today's date, a space, then the sunrise time. It is parsed with
                // time_format, so that pattern must cover this whole combined date-time text, not
                // just a clock time.
                val todayDateString = sdf.format(Date())
                val sunriseTimeString = todayDateString +" "+azanModel.sunriseTime
                val sunriseTime = MyTimeUtils.getSdf(Constants.time_format).parse(sunriseTimeString)
                val millis = sunriseTime.time - System.currentTimeMillis()
                // Fajr is highlighted only while sunrise is still ahead. Once it has passed and
                // number is still 2, no row is highlighted.
                if(millis > 0){
                    remoteViews.setInt(R.id.w_fajrP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                    remoteViews.setTextColor(R.id.w_fajr1, context.resources.getColor(R.color.white))
                    remoteViews.setTextColor(R.id.w_fajrTime1, context.resources.getColor(R.color.white))
                }
            }else if(upcomingAzan.number == 3){
                // Dhuhr's row is highlighted by ID whether its label reads Dhuhr or Jumaa.
                remoteViews.setInt(R.id.w_dhuhrP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_dhuhr1, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_dhuhrTime1, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 4){
                remoteViews.setInt(R.id.w_asrP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_asr1, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_asrTime1, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 5){
                remoteViews.setInt(R.id.w_maghribP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_maghrib1, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_maghribTime1, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 6){
                remoteViews.setInt(R.id.w_ishaP1, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_isha1, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_ishaTime1, context.resources.getColor(R.color.white))
            }

            //set times
            remoteViews.setTextViewText(R.id.w_fajrTime1, Utils.getLocaleString(context, azanModel.fajrTime.split(" ").get(0)))
            // Like the Fajr line above, each time keeps only the text before its first space, so
            // "05:12 am" shows as "05:12". A value with no space is shown whole.
            remoteViews.setTextViewText(R.id.w_dhuhrTime1, Utils.getLocaleString(context, azanModel.dhurTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_asrTime1, Utils.getLocaleString(context, azanModel.asrTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_maghribTime1, Utils.getLocaleString(context, azanModel.magribTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_ishaTime1, Utils.getLocaleString(context, azanModel.ishaTime.split(" ").get(0)))

            //set hijri date
            val hijriDate = MyTimeUtils.getHijriDate(context, 0)
            // The hijri date is passed through getLocaleString like every other displayed value,
            // so it follows the app language.
            remoteViews.setTextViewText(R.id.w_date1, Utils.getLocaleString(context, hijriDate))
            // Returns the same RemoteViews instance it received, now carrying every change above.
            return remoteViews
        }

        /**
         * Fills the left-hand layout for left-to-right locales. It repeats buildRightLayout with
         * the unsuffixed view IDs, showing leftLayout and hiding rightLayout.
         */
        @JvmStatic
        fun buildLeftLayout(context: Context, remoteViews: RemoteViews): RemoteViews {
            //load settings
            val locLat = SettingsStore.getCurrentLocationLatitude(context)
            val locLong = SettingsStore.getCurrentLocationLongitude(context)
            val calculationMethod = SettingsStore.getCalculationMethod(context)
            val juristicMethod = SettingsStore.getJuristicMethod(context)
            val highLats = SettingsStore.getHighLats(context)
            val format = SettingsStore.getFormat(context)

            // As in the right-hand builder, one Calendar snapshot feeds both AzanUtils calls and
            // the Friday check, so all three see the same date.
            val today = Calendar.getInstance()
            val azanModel = AzanUtils.getAzanTimes(
                context,
                calculationMethod,
                locLat,
                locLong,
                juristicMethod,
                highLats,
                today[Calendar.YEAR],
                today[Calendar.MONTH] + 1,
                today[Calendar.DAY_OF_MONTH],
                format
            )
            val upcomingAzan = AzanUtils.getUpcomingAzan(
                context,
                calculationMethod,
                locLat,
                locLong,
                juristicMethod,
                highLats,
                today[Calendar.YEAR],
                today[Calendar.MONTH] + 1,
                today[Calendar.DAY_OF_MONTH],
                format
            )

            // The inverse of the right-hand builder's visibility pair; both calls are needed,
            // because the other layout may still be visible from an earlier render.
            remoteViews.setViewVisibility(R.id.leftLayout, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.rightLayout, View.GONE)

            //set location
            val location = SettingsStore.getCurrentLocation(context)
            // An empty location shows the searching text instead of an empty label.
            if(location.isNotEmpty()){
                remoteViews.setTextViewText(R.id.w_location, location)
            }else{
                remoteViews.setTextViewText(R.id.w_location, context.resources.getString(R.string.searching))
            }

            //progress
            val max = (upcomingAzan.totalMillis / (1000 * 60)).toInt()
            // Same minute arithmetic as the right layout: 90 minutes total with 30 left gives max
            // 90 and progress 60.
            val progress = max - (upcomingAzan.remainingMillis / (1000 * 60)).toInt()
            remoteViews.setInt(R.id.w_prayerProgress, "setMax",max)
            remoteViews.setInt(R.id.w_prayerProgress, "setProgress", progress)

            //set prayer names
            remoteViews.setTextViewText(R.id.w_fajr, context.resources.getString(R.string.Fajr))
            // The Dhuhr label becomes Jumaa on Fridays.
            if(today[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY){
                remoteViews.setTextViewText(R.id.w_dhuhr, context.resources.getString(R.string.jumaa))
            }else{
                remoteViews.setTextViewText(R.id.w_dhuhr, context.resources.getString(R.string.Dhuhr))
            }
            remoteViews.setTextViewText(R.id.w_asr, context.resources.getString(R.string.Asr))
            remoteViews.setTextViewText(R.id.w_maghrib, context.resources.getString(R.string.Maghrib))
            remoteViews.setTextViewText(R.id.w_isha, context.resources.getString(R.string.Isha))

            //set upcoming prayer
            remoteViews.setTextViewText(R.id.w_nextPrayer, Utils.getLocaleString(context, upcomingAzan.prayer))
            remoteViews.setTextViewText(R.id.w_hour, Utils.getLocaleString(context, upcomingAzan.hoursLeft))
            remoteViews.setTextViewText(R.id.w_min, Utils.getLocaleString(context, upcomingAzan.minutesLeft))

            //color all background gray
            remoteViews.setInt(R.id.w_fajrP, "setBackgroundColor", context.resources.getColor(R.color.gray))
            // Resetting all five rows before choosing one keeps the previous upcoming prayer's
            // highlight from lingering after it passes.
            remoteViews.setTextColor(R.id.w_fajr, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_fajrTime, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_dhuhrP, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_dhuhr, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_dhuhrTime, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_asrP, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_asr, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_asrTime, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_maghribP, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_maghrib, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_maghribTime, context.resources.getColor(R.color.black))
            remoteViews.setInt(R.id.w_ishaP, "setBackgroundColor", context.resources.getColor(R.color.gray))
            remoteViews.setTextColor(R.id.w_isha, context.resources.getColor(R.color.black))
            remoteViews.setTextColor(R.id.w_ishaTime, context.resources.getColor(R.color.black))


            // Numbers 1 and 6 both land on the Isha row, matching the right-hand builder.
            if(upcomingAzan.number == 1){
                //isha is between maghrib and midnight
                remoteViews.setInt(R.id.w_ishaP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_isha, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_ishaTime, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 2){
                //fajr is between midnight and sunrise
                val sdf = MyTimeUtils.getSdf(Constants.date_format)
                // The same date-plus-sunrise string as the right layout, parsed with time_format
                // to find out whether sunrise is still ahead.
                val todayDateString = sdf.format(Date())
                val sunriseTimeString = todayDateString +" "+azanModel.sunriseTime
                val sunriseTime = MyTimeUtils.getSdf(Constants.time_format).parse(sunriseTimeString)
                val millis = sunriseTime.time - System.currentTimeMillis()
                // A positive difference means sunrise has not yet come today. Otherwise the Fajr
                // row stays gray and nothing is highlighted.
                if(millis > 0){
                    remoteViews.setInt(R.id.w_fajrP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                    remoteViews.setTextColor(R.id.w_fajr, context.resources.getColor(R.color.white))
                    remoteViews.setTextColor(R.id.w_fajrTime, context.resources.getColor(R.color.white))
                }
            }else if(upcomingAzan.number == 3){
                remoteViews.setInt(R.id.w_dhuhrP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_dhuhr, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_dhuhrTime, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 4){
                remoteViews.setInt(R.id.w_asrP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_asr, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_asrTime, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 5){
                remoteViews.setInt(R.id.w_maghribP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_maghrib, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_maghribTime, context.resources.getColor(R.color.white))
            }else if(upcomingAzan.number == 6){
                remoteViews.setInt(R.id.w_ishaP, "setBackgroundColor", context.resources.getColor(R.color.colorPrimary))
                remoteViews.setTextColor(R.id.w_isha, context.resources.getColor(R.color.white))
                remoteViews.setTextColor(R.id.w_ishaTime, context.resources.getColor(R.color.white))
            }

            //set times
            remoteViews.setTextViewText(R.id.w_fajrTime, Utils.getLocaleString(context, azanModel.fajrTime.split(" ").get(0)))
            // Each prayer time is cut at its first space before localizing, as with Fajr just
            // above.
            remoteViews.setTextViewText(R.id.w_dhuhrTime, Utils.getLocaleString(context, azanModel.dhurTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_asrTime, Utils.getLocaleString(context, azanModel.asrTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_maghribTime, Utils.getLocaleString(context, azanModel.magribTime.split(" ").get(0)))
            remoteViews.setTextViewText(R.id.w_ishaTime, Utils.getLocaleString(context, azanModel.ishaTime.split(" ").get(0)))

            //set hijri date
            val hijriDate = MyTimeUtils.getHijriDate(context, 0)
            remoteViews.setTextViewText(R.id.w_date, Utils.getLocaleString(context, hijriDate))
            // Returns the same instance it mutated, which buildUpdate passes back to its caller.
            return remoteViews
        }

    }
}
