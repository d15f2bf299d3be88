/*
 * Turns a location, calculation settings and a date into the day's prayer times, and from them
 * either picks the next event with a countdown or schedules the app's alarms. getAzanTimes is the
 * only path into the calculation: it reads minute offsets and an optional time zone from
 * SettingsStore, runs TimePrayer and packs seven time strings into an AzanModel. getUpcomingAzan
 * and setAlarms both call it, then rebuild each string as a Date by putting today's date text in
 * front and parsing with the shared timeFormat. setAlarms cancels every old alarm first, then
 * hands the Dates to three private schedulers that build broadcast PendingIntents for AzanAlarm or
 * AlertAlarm and pass them to AlarmUtils.
 */
package com.valnozo.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.library.TimePrayer
import com.valnozo.model.AzanModel
import com.valnozo.model.UpcomingAzanModel
import com.valnozo.receiver.AlertAlarm
import com.valnozo.receiver.AzanAlarm
import com.valnozo.settings.SettingsStore
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

object AzanUtils {

    /**
     * Both formats belong to the object and are shared by every call. The date text from
     * dateFormat, a space and a time string from the calculation are parsed back together by
     * timeFormat, so its pattern must accept that combined form. getUpcomingAzan sets the device
     * zone on both, and that setting stays for all later calls.
     */
    private val timeFormat: SimpleDateFormat = MyTimeUtils.getSdf(Constants.time_format)
    private val dateFormat: SimpleDateFormat = MyTimeUtils.getSdf(Constants.date_format)

    /**
     * Fixed sample times in the same seven-field order as the real model, with no calculation or
     * settings involved.
     */
    fun getAzanTimesDummy(): AzanModel {
        return AzanModel("04:00 pm", "00:00 pm", "04:20 pm", "04:40 pm", "00:00 pm", "05:00 pm", "05:20 pm")
    }

    /**
     * month is 1-based (January is 1), as setAlarms passes Calendar.MONTH + 1, and the
     * GregorianCalendar below subtracts 1 to reach its 0-based field. The strings in the result
     * follow whatever layout format asks TimePrayer for, and the parsing done elsewhere in this
     * object depends on that layout matching timeFormat.
     */
    fun getAzanTimes(
        context: Context, method: String, lat: Double, lng: Double, juristicMethod: String,
        highLats: String, year: Int, month: Int,
        day: Int, format: String
    ): AzanModel {

        // Device zone offset in force at noon on the day asked for, daylight saving included, in
        // hours (5.5 for +5:30), unless the user set a time zone
        val tzOffset = TimeZone.getDefault().getOffset(GregorianCalendar(year, month - 1, day, 12, 0).timeInMillis)
        // A zone at -5:00 gives -18000000 ms, so timezone starts as -5.0.
        var timezone: Double = tzOffset / 3600000.0

        if (SettingsStore.getTimeZone(context).isNotEmpty()) {
            timezone = SettingsStore.getTimeZone(context).toDouble()
        }

        // method goes both to the constructor and to setMethod. The juristic and high-latitude
        // rules are set before tune and getTimes so that they apply to this calculation.
        var prayerTimes = TimePrayer(method)

        prayerTimes.setMethod(method)

        prayerTimes.setJuristic(juristicMethod)

        prayerTimes.setHighLats(highLats)

        // Per-event minute adjustments, keyed by the same names that are read back from the
        // result. imsak, sunrise, sunset and midnight always get 0, and only the five prayers take
        // the user's offsets.
        val minutesList = hashMapOf<String, Double>()

        // Custom offsets for the calculation
        minutesList.put("imsak", 0.0)
        minutesList.put("sunrise", 0.0)
        minutesList.put("sunset", 0.0)
        minutesList.put("midnight", 0.0)
        // Each stored offset is converted to Double because the map holds Double values.
        minutesList.put("fajr", SettingsStore.getFajrOffset(context).toDouble())
        minutesList.put("dhuhr", SettingsStore.getDhurOffset(context).toDouble())
        minutesList.put("asr", SettingsStore.getAsrOffset(context).toDouble())
        minutesList.put("maghrib", SettingsStore.getMagribOffset(context).toDouble())
        minutesList.put("isha", SettingsStore.getIshaOffset(context).toDouble())

        // The map is handed over before getTimes, so the offsets are part of the times it returns.
        prayerTimes.tune(minutesList)

        // Coordinates go in as a two-item list with latitude first. The daylight-saving flag from
        // settings is passed next to timezone, and in the device case timezone already includes
        // any daylight saving in force at noon.
        val times = prayerTimes.getTimes(year, month, day, listOf(lat, lng), timezone, SettingsStore.isDST(context), format)

        // Each cast throws if the key is missing or its value isn't a String. Only these seven
        // keys are read, so imsak and midnight are tuned above but not carried into the model.
        val fajr = times["fajr"] as String
        val sunrise = times["sunrise"] as String
        val dhur = times["dhuhr"] as String
        val asr = times["asr"] as String
        val sunset = times["sunset"] as String
        val magrib = times["maghrib"] as String
        val isha = times["isha"] as String

        // The constructor takes its arguments by position: fajr, sunrise, dhuhr, asr, sunset,
        // maghrib, isha.
        return AzanModel(fajr, sunrise, dhur, asr, sunset, magrib, isha)
    }

    /**
     * Finds the first event of the current day that is still ahead of now and fills an
     * UpcomingAzanModel with its name, its Date, the time left, the length of the span it ends and
     * a position number. The date parameters feed only the calculation. The Dates are built on the
     * device's current date, and the Friday check also reads the current day. On a ParseException
     * the user sees a Toast, and the model comes back with whatever values UpcomingAzanModel()
     * set.
     */
    fun getUpcomingAzan(
        context: Context, method: String, lat: Double, lng: Double, juristicMethod: String,
        highLats: String, year: Int, month: Int, day: Int, format: String
    ): UpcomingAzanModel {

        val azanTimesModel: AzanModel = getAzanTimes(
            context, method, lat, lng, juristicMethod, highLats, year,
            month, day, format
        )

        val upcomingAzanModel = UpcomingAzanModel()

        try {

            val currentDateStr = dateFormat.format(Date())

            // Each event Date is today's date text, a space and the calculated time string, parsed
            // with timeFormat. Any string it can't read raises ParseException and ends the search.
            val fajrDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.fajrTime)!!
            val sunriseDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.sunriseTime)!!
            val zuhrDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.dhurTime)!!
            val asrDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.asrTime)!!
            val maghribDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.magribTime)!!
            val ishaDate: Date = timeFormat.parse(currentDateStr + " " + azanTimesModel.ishaTime)!!
            // A fixed 11:59 pm serves as the last event of the day. Once it has passed, the search
            // falls through to tomorrow's fajr.
            val midnightDate: Date = timeFormat.parse(currentDateStr + " " + "11:59 pm")!!

            // The zone is set only after today's Dates are parsed, so it affects the tomorrow-fajr
            // parse below and every later call on these shared formats.
            val timeZone = TimeZone.getDefault()
            dateFormat.timeZone = timeZone
            timeFormat.timeZone = timeZone

            // The if-chain tests events in day order and stops at the first whose offset from now
            // is above zero. totalTime is the length of the span that event closes, gap is the
            // time left in it, and position is a slot number. Sunrise and dhuhr both take 2, and
            // both fajr cases take 1.
            var totalTime: Long = 0
            val currentDate: Date = Date()
            var gap: Long = 0
            var prayerName: String = ""
            var timerText: String = ""
            var position = 0
            var date: Date

            date = fajrDate

            // The isha of the day before is taken as today's isha minus 86,400,000 ms. For
            // example, fajr at 05:00 and isha at 20:00 give a span from 20:00 yesterday to 05:00,
            // which is 9 hours or 32,400,000 ms.
            if (MyTimeUtils.getOffset(date, currentDate) > 0) {

                // Span from yesterday's isha to today's fajr
                totalTime = date.time - (ishaDate.time - 86400000)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Fajr)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 1

            } else if (MyTimeUtils.getOffset(sunriseDate, currentDate) > 0) {

                date = sunriseDate

                // The sunrise span and the dhuhr span below are both measured from fajr, not from
                // the event just before them.
                totalTime = MyTimeUtils.getOffset(date, fajrDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Sunrise)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 2

            } else if (MyTimeUtils.getOffset(zuhrDate, currentDate) > 0) {

                date = zuhrDate

                totalTime = MyTimeUtils.getOffset(date, fajrDate)
                gap = MyTimeUtils.getOffset(date, currentDate)

                // Friday is judged by the device's current day, not by the year, month and day
                // passed in.
                if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    prayerName = context.resources.getString(R.string.jumaa)
                } else {
                    prayerName = context.resources.getString(R.string.Dhuhr)
                }

                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 2

            } else if (MyTimeUtils.getOffset(asrDate, currentDate) > 0) {

                date = asrDate

                // From here on, each span starts at the event before it: asr from dhuhr, maghrib
                // from asr, isha from maghrib, and the 11:59 pm mark from isha.
                totalTime = MyTimeUtils.getOffset(date, zuhrDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Asr)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 3

            } else if (MyTimeUtils.getOffset(maghribDate, currentDate) > 0) {

                date = maghribDate

                totalTime = MyTimeUtils.getOffset(date, asrDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Maghrib)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 4

            } else if (MyTimeUtils.getOffset(ishaDate, currentDate) > 0) {

                date = ishaDate

                totalTime = MyTimeUtils.getOffset(date, maghribDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Isha)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 5

            } else if (MyTimeUtils.getOffset(midnightDate, currentDate) > 0) {

                date = midnightDate

                totalTime = MyTimeUtils.getOffset(date, ishaDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.midnight)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 6

            } else {

                // Next is tomorrow's fajr
                val calendar = Calendar.getInstance()
                // Tomorrow is one calendar day after now, but it reuses today's fajr string. No
                // calculation runs for the next date, and the span is counted from today's isha.
                calendar.time = Date()
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                date = timeFormat.parse(dateFormat.format(calendar.time) + " " + azanTimesModel.fajrTime)!!

                totalTime = MyTimeUtils.getOffset(date, ishaDate)
                gap = MyTimeUtils.getOffset(date, currentDate)
                prayerName = context.resources.getString(R.string.Fajr)
                timerText = MyTimeUtils.getTimerLabel(MyTimeUtils.getOffset(date, currentDate))
                position = 1

            }

            // These fields are written only if every parse above succeeded, because a
            // ParseException jumps straight to the catch.
            upcomingAzanModel.prayer = prayerName
            upcomingAzanModel.totalMillis = totalTime
            upcomingAzanModel.remainingMillis = gap
            upcomingAzanModel.time = date
            upcomingAzanModel.number = position

            // timerText is split on colons and read as hours, minutes and seconds, so
            // getTimerLabel's result needs at least three fields. With fewer, the index access
            // throws IndexOutOfBoundsException, which the ParseException catch below does not
            // handle.
            var timerParts = timerText.split(":")

            upcomingAzanModel.hoursLeft = timerParts[0]
            upcomingAzanModel.minutesLeft = timerParts[1]
            upcomingAzanModel.secondsLeft = timerParts[2]

        } catch (e: ParseException) {
            // The Toast shows the exception message. The string concatenation turns a null message
            // into the text "null".
            e.printStackTrace()
            Toast.makeText(context, "" + e.message, Toast.LENGTH_SHORT).show()
        }
        return upcomingAzanModel
    }

    /**
     * Reschedules every azan and alert alarm for the current day from stored settings. The steps
     * run in a fixed order: cancel, check the notification setting, calculate, then set the azan
     * alarms, the before alerts and the after alerts. A ParseException stops scheduling at the
     * point where it happens, so any alarms already set stay set.
     */
    fun setAlarms(context: Context) {

        // Cancelling comes before the notification check, so turning notifications off leaves none
        // of the 18 alarms in place.
        cancelOldAlarms(context)


        if (!SettingsStore.isAllowNotifications(context)) {
            return
        }

        val lat = SettingsStore.getCurrentLocationLatitude(context)
        val lng = SettingsStore.getCurrentLocationLongitude(context)

        val method = SettingsStore.getCalculationMethod(context)
        val juristicMethod = SettingsStore.getJuristicMethod(context)
        val highLats = SettingsStore.getHighLats(context)
        val format = SettingsStore.getFormat(context)

        val cal = Calendar.getInstance()

        // The date is today's, taken from the device Calendar. Calendar.MONTH is 0-based, hence
        // the + 1 that getAzanTimes expects.
        val azanTimesModel = getAzanTimes(context, method, lat, lng, juristicMethod, highLats, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), format)

        try {

            val currentDate: Date = Date()
            var parsedDate: Date

            val currentDateStr = dateFormat.format(Date())

            parsedDate = timeFormat.parse(currentDateStr + " " + azanTimesModel.fajrTime)
            // Each Date used for the azan alarms and the before alerts goes through
            // getOnlyFutureTime together with the current moment.
            val fajrDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)

            parsedDate =
                timeFormat.parse(currentDateStr + " " + azanTimesModel.sunriseTime)
            val sunriseDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)


            parsedDate = timeFormat.parse(currentDateStr + " " + azanTimesModel.dhurTime)
            val zuhrDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)

            parsedDate = timeFormat.parse(currentDateStr + " " + azanTimesModel.asrTime)
            val asrDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)

            parsedDate = timeFormat.parse(currentDateStr + " " + azanTimesModel.magribTime)
            val maghribDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)

            parsedDate = timeFormat.parse(currentDateStr + " " + azanTimesModel.ishaTime)
            val ishaDate = MyTimeUtils.getOnlyFutureTime(currentDate, parsedDate)

            // A prayer's azan toggle counts as on only when its stored value is exactly 1.
            setAzanAlarms(
                context, fajrDate, sunriseDate, zuhrDate, asrDate, maghribDate, ishaDate,
                SettingsStore.getFajrAzan(context) == 1, SettingsStore.getSunrise(context) == 1,
                SettingsStore.getDhurAzan(context) == 1, SettingsStore.getAsrAzan(context) == 1,
                SettingsStore.getMagribAzan(context) == 1, SettingsStore.getIshaAzan(context) == 1
            )


            // Alert lead times are taken as absolute values, so a stored -10 and a stored 10 both
            // give 10 minutes.
            val fajrOffset1 = Math.abs((SettingsStore.getFajrAlertOffset(context)).toInt())
            val dhurOffset1 = Math.abs((SettingsStore.getDhurAlertOffset(context)).toInt())
            val asrOffset1 = Math.abs((SettingsStore.getAsrAlertOffset(context)).toInt())
            val magribOffset1 = Math.abs((SettingsStore.getMagribAlertOffset(context)).toInt())
            val ishaOffset1 = Math.abs((SettingsStore.getIshaAlertOffset(context)).toInt())

            val fajrOffset2 = Math.abs((SettingsStore.getFajrAlertOffset2(context)).toInt())
            val dhurOffset2 = Math.abs((SettingsStore.getDhurAlertOffset2(context)).toInt())
            val asrOffset2 = Math.abs((SettingsStore.getAsrAlertOffset2(context)).toInt())
            val magribOffset2 = Math.abs((SettingsStore.getMagribAlertOffset2(context)).toInt())
            val ishaOffset2 = Math.abs((SettingsStore.getIshaAlertOffset2(context)).toInt())

            // Sunrise's lead time is the fixed 30 passed in the sunrise slot, not a stored
            // setting. The after alerts below do the same.
            setBeforeAlertAlarms(
                context,
                fajrDate,
                sunriseDate,
                zuhrDate,
                asrDate,
                maghribDate,
                ishaDate,
                fajrOffset1,
                30,
                dhurOffset1,
                asrOffset1,
                magribOffset1,
                ishaOffset1,
                SettingsStore.isAllowFajrAlert(context),
                SettingsStore.isAllowSunriseAlert(context),
                SettingsStore.isAllowDhurAlert(context),
                SettingsStore.isAllowAsrAlert(context),
                SettingsStore.isAllowMagribAlert(context),
                SettingsStore.isAllowIshaAlert(context)
            )

            // Each second-alert toggle is read once here and passed through to setAfterAlertAlarms
            // unchanged.
            val isFajr2 = SettingsStore.isAllowFajrAlert2(context)
            val isSunrise2 = SettingsStore.isAllowSunriseAlert2(context)
            val isDhur2 = SettingsStore.isAllowDhurAlert2(context)
            val isAsr2 = SettingsStore.isAllowAsrAlert2(context)
            val isMaghrib2 = SettingsStore.isAllowMagribAlert2(context)
            val isIsha2 = SettingsStore.isAllowIshaAlert2(context)

            // The after-alert times are today's parsed times as they stand. Unlike the Dates used
            // for the azan alarms and the before alerts, they do not pass through
            // getOnlyFutureTime.
            val fajrDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.fajrTime)
            val sunriseDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.sunriseTime)
            val zuhrDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.dhurTime)
            val asrDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.asrTime)
            val maghribDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.magribTime)
            val ishaDate2 = timeFormat.parse(currentDateStr + " " + azanTimesModel.ishaTime)

            setAfterAlertAlarms(
                context,
                fajrDate2,
                sunriseDate2,
                zuhrDate2,
                asrDate2,
                maghribDate2,
                ishaDate2,
                fajrOffset2,
                30,
                dhurOffset2,
                asrOffset2,
                magribOffset2,
                ishaOffset2,
                isFajr2,
                isSunrise2,
                isDhur2,
                isAsr2,
                isMaghrib2,
                isIsha2
            )

        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Cancels by request code for all six events in three groups: azan, before alert and after
     * alert. Azan codes go through cancelAzan and both alert groups through cancelAlert, the same
     * split as between setAzanAlarms and the two alert schedulers.
     */
    private fun cancelOldAlarms(context: Context) {

        AlarmUtils.cancelAzan(context, Constants.REQ_FAJR)
        AlarmUtils.cancelAzan(context, Constants.REQ_SUNRISE)
        AlarmUtils.cancelAzan(context, Constants.REQ_DHUR)
        AlarmUtils.cancelAzan(context, Constants.REQ_ASR)
        AlarmUtils.cancelAzan(context, Constants.REQ_MAGRIB)
        AlarmUtils.cancelAzan(context, Constants.REQ_ISHA)

        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_FAJR)
        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_SUNRISE)
        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_DHUR)
        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_ASR)
        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_MAGRIB)
        AlarmUtils.cancelAlert(context, Constants.REQ_BEFORE_ISHA)

        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_FAJR)
        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_SUNRISE)
        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_DHUR)
        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_ASR)
        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_MAGRIB)
        AlarmUtils.cancelAlert(context, Constants.REQ_AFTER_ISHA)
    }

    /**
     * For each enabled event, the same offset from now is passed into the PendingIntent, which
     * records the target time, and to AlarmUtils.setAzan, which schedules it. A disabled event is
     * not touched here, because setAlarms has already cancelled its earlier alarm.
     */
    private fun setAzanAlarms(
        context: Context,
        fajrtime: Date,
        sunriseTime: Date,
        dhuhrtime: Date,
        asrtime: Date,
        maghribtime: Date,
        ishatime: Date,
        allowFajr: Boolean,
        allowSunrise: Boolean,
        allowDuhr: Boolean,
        allowAsr: Boolean,
        allowMagrib: Boolean,
        allowIsha: Boolean
    ) {

        try {

            val currentDate: Date = Date()

            // Each block computes its offset from the single now taken above, so all six alarms
            // share one base time.
            if (allowFajr) {
                val pendingIntentAzanFajr = getAzanPendingIntent(
                    context,
                    Constants.REQ_FAJR,
                    MyTimeUtils.getOffset(fajrtime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(fajrtime, currentDate),
                    pendingIntentAzanFajr
                )
            }

            if (allowSunrise) {
                val pendingIntentAzanSunrise = getAzanPendingIntent(
                    context,
                    Constants.REQ_SUNRISE,
                    MyTimeUtils.getOffset(sunriseTime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(sunriseTime, currentDate),
                    pendingIntentAzanSunrise
                )
            }

            if (allowDuhr) {
                val pendingIntentAzanZuhr = getAzanPendingIntent(
                    context,
                    Constants.REQ_DHUR,
                    MyTimeUtils.getOffset(dhuhrtime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(dhuhrtime, currentDate),
                    pendingIntentAzanZuhr
                )
            }

            if (allowAsr) {
                val pendingIntentAzanAsr = getAzanPendingIntent(
                    context,
                    Constants.REQ_ASR,
                    MyTimeUtils.getOffset(asrtime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(asrtime, currentDate),
                    pendingIntentAzanAsr
                )
            }

            if (allowMagrib) {
                val pendingIntentAzanMaghrib = getAzanPendingIntent(
                    context,
                    Constants.REQ_MAGRIB,
                    MyTimeUtils.getOffset(maghribtime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(maghribtime, currentDate),
                    pendingIntentAzanMaghrib
                )
            }

            if (allowIsha) {
                val pendingIntentAzanIsha = getAzanPendingIntent(
                    context,
                    Constants.REQ_ISHA,
                    MyTimeUtils.getOffset(ishatime, currentDate)
                )
                AlarmUtils.setAzan(
                    context, MyTimeUtils.getOffset(ishatime, currentDate),
                    pendingIntentAzanIsha
                )
            }

        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Schedules the lead alerts, marked as type 1, one for each enabled event. getBeforeAlertTime
     * works out the time stored in the intent from the event's offset and its minutes, while
     * setBeforeAlert receives the raw offset and minutes and does its own scheduling.
     */
    private fun setBeforeAlertAlarms(
        context: Context,
        fajrtime: Date,
        sunriseTime: Date,
        dhuhrtime: Date,
        asrtime: Date,
        maghribtime: Date,
        ishatime: Date,
        minBeforeFajr: Int,
        minBeforeSunrise: Int,
        minBeforeDhuhr: Int,
        minBeforeAsr: Int,
        minBeforeMagrib: Int,
        minBeforeIsha: Int,
        allowBeforeFajr: Boolean,
        allowBeforeSunrise: Boolean,
        allowBeforeDuhr: Boolean,
        allowBeforeAsr: Boolean,
        allowBeforeMagrib: Boolean,
        allowBeforeIsha: Boolean
    ) {

        // One now is taken for all six events, so their offsets share the same base.
        val currentDate: Date = Date()

        // Alert type 1: before the prayer
        if (allowBeforeFajr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_FAJR,
                1,
                minBeforeFajr,
                AlarmUtils.getBeforeAlertTime(
                    MyTimeUtils.getOffset(fajrtime, currentDate),
                    minBeforeFajr
                )
            )
            AlarmUtils.setBeforeAlert(
                context, MyTimeUtils.getOffset(fajrtime, currentDate),
                minBeforeFajr, pi
            )
        }

        if (allowBeforeSunrise) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_SUNRISE,
                1,
                minBeforeSunrise,
                AlarmUtils.getBeforeAlertTime(
                    MyTimeUtils.getOffset(sunriseTime, currentDate),
                    minBeforeSunrise
                )
            )
            AlarmUtils.setBeforeAlert(
                context, MyTimeUtils.getOffset(sunriseTime, currentDate),
                minBeforeSunrise, pi
            )
        }

        if (allowBeforeDuhr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_DHUR,
                1,
                minBeforeDhuhr,
                AlarmUtils.getBeforeAlertTime(
                    MyTimeUtils.getOffset(dhuhrtime, currentDate),
                    minBeforeDhuhr
                )
            )
            AlarmUtils.setBeforeAlert(
                context, MyTimeUtils.getOffset(dhuhrtime, currentDate),
                minBeforeDhuhr, pi
            )
        }

        if (allowBeforeAsr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_ASR,
                1,
                minBeforeAsr,
                AlarmUtils.getBeforeAlertTime(MyTimeUtils.getOffset(asrtime, currentDate), minBeforeAsr)
            )
            AlarmUtils.setBeforeAlert(context, MyTimeUtils.getOffset(asrtime, currentDate), minBeforeAsr, pi)
        }

        if (allowBeforeMagrib) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_MAGRIB,
                1,
                minBeforeMagrib,
                AlarmUtils.getBeforeAlertTime(
                    MyTimeUtils.getOffset(maghribtime, currentDate),
                    minBeforeMagrib
                )
            )
            AlarmUtils.setBeforeAlert(
                context, MyTimeUtils.getOffset(maghribtime, currentDate),
                minBeforeMagrib, pi
            )
        }

        if (allowBeforeIsha) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_BEFORE_ISHA,
                1,
                minBeforeIsha,
                AlarmUtils.getBeforeAlertTime(
                    MyTimeUtils.getOffset(ishatime, currentDate),
                    minBeforeIsha
                )
            )
            AlarmUtils.setBeforeAlert(
                context, MyTimeUtils.getOffset(ishatime, currentDate),
                minBeforeIsha, pi
            )
        }

    }

    /**
     * Works like setBeforeAlertAlarms, but for type 2. It uses getAfterAlertTime, setAfterAlert
     * and the REQ_AFTER codes, and its Dates are today's times without the getOnlyFutureTime step.
     */
    private fun setAfterAlertAlarms(
        context: Context,
        fajrtime: Date,
        sunriseTime: Date,
        dhuhrtime: Date,
        asrtime: Date,
        maghribtime: Date,
        ishatime: Date,
        minAfterFajr: Int,
        minAfterSunrise: Int,
        minAfterDhuhr: Int,
        minAfterAsr: Int,
        minAfterMagrib: Int,
        minAfterIsha: Int,
        allowAfterFajr: Boolean,
        allowAfterSunrise: Boolean,
        allowAfterDuhr: Boolean,
        allowAfterAsr: Boolean,
        allowAfterMagrib: Boolean,
        allowAfterIsha: Boolean
    ) {

        val currentDate: Date = Date()

        // Alert type 2: after the prayer
        if (allowAfterFajr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_FAJR,
                2,
                minAfterFajr,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(fajrtime, currentDate), minAfterFajr)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(fajrtime, currentDate), minAfterFajr, pi)
        }

        if (allowAfterSunrise) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_SUNRISE,
                2,
                minAfterSunrise,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(sunriseTime, currentDate), minAfterSunrise)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(sunriseTime, currentDate), minAfterSunrise, pi)
        }

        if (allowAfterDuhr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_DHUR,
                2,
                minAfterDhuhr,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(dhuhrtime, currentDate), minAfterDhuhr)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(dhuhrtime, currentDate), minAfterDhuhr, pi)
        }

        if (allowAfterAsr) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_ASR,
                2,
                minAfterAsr,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(asrtime, currentDate), minAfterAsr)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(asrtime, currentDate), minAfterAsr, pi)
        }

        if (allowAfterMagrib) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_MAGRIB,
                2,
                minAfterMagrib,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(maghribtime, currentDate), minAfterMagrib)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(maghribtime, currentDate), minAfterMagrib, pi)
        }

        if (allowAfterIsha) {

            val pi = getAlertPendingIntent(
                context,
                Constants.REQ_AFTER_ISHA,
                2,
                minAfterIsha,
                AlarmUtils.getAfterAlertTime(MyTimeUtils.getOffset(ishatime, currentDate), minAfterIsha)
            )
            AlarmUtils.setAfterAlert(context, MyTimeUtils.getOffset(ishatime, currentDate), minAfterIsha, pi)
        }

    }

    /**
     * The request code is stored as an extra and also used as the PendingIntent's request code, so
     * each event has its own slot. Asking again with the same code and receiver returns that slot,
     * and FLAG_UPDATE_CURRENT replaces its extras with the new ones.
     */
    private fun getAzanPendingIntent(context: Context, reqCode: Int, offset: Long): PendingIntent {
        val intent = Intent(context, AzanAlarm::class.java)
        intent.putExtra(Constants.key_azan_alarm_code, reqCode)
        // The target is stored as text holding milliseconds since the epoch. For example, now at
        // 1,000,000 plus an offset of 60,000 gives "1060000".
        intent.putExtra(Constants.key_azan_alarm_time, (System.currentTimeMillis() + offset).toString())

        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Uses the same slot scheme as getAzanPendingIntent, but targets AlertAlarm. Because the
     * target component differs, an alert code equal to an azan code still names a separate
     * PendingIntent. type is 1 for before and 2 for after, min is the number of minutes, and time
     * is the value the caller worked out, sent as a string.
     */
    private fun getAlertPendingIntent(
        context: Context,
        reqCode: Int,
        type: Int,
        min: Int,
        time: Long
    ): PendingIntent {
        val intent = Intent(context, AlertAlarm::class.java)
        intent.putExtra(Constants.key_alert_alarm_code, reqCode)
        // The receiver can tell a before alert from an after alert only by this type extra,
        // because both kinds share AlertAlarm.
        intent.putExtra(Constants.key_alert_type, type)
        intent.putExtra(Constants.key_alert_min, min)
        intent.putExtra(Constants.key_alert_time, time.toString())

        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

}
