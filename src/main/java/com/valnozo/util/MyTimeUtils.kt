/*
 * Date and time helpers. They show date and time picker dialogs that report the chosen moment as
 * epoch millis through small callback interfaces, build Hijri (Umm al-Qura) labels and calendars,
 * and format Gregorian month labels, countdowns and time differences. Most Hijri methods follow
 * one path: create an UmmalquraCalendar, shift it by the day offset stored in SettingsStore, then
 * look up the month name in the islamic_months array by the calendar's 0-based month index. If
 * that index has no array entry, they return an empty string. No state is kept between calls,
 * because every call builds its own calendars and formatters.
 */
package com.valnozo.util

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

object MyTimeUtils {
    /**
     * Opens the dialog on today's date; the chosen date reaches myDatePicker only when the user
     * confirms.
     */
    fun showDatePicker(context: Context, myDatePicker: MyDatePicker) {
        val myCalendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(context, { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Only the date fields are replaced, so the millis carry the clock time from when the
            // dialog was opened, not midnight.
            myDatePicker.onDateSelect(myCalendar.timeInMillis)
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    fun showTimePicker(context: Context, myTimePicker: MyTimePicker) {
        val mCurrentTime = Calendar.getInstance()

        val mTimePicker = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, selectedHour)
            cal.set(Calendar.MINUTE, selectedMinute)
            myTimePicker.onTimeSelect(cal.timeInMillis)
        }, mCurrentTime.get(Calendar.HOUR_OF_DAY), mCurrentTime.get(Calendar.MINUTE), false)
        mTimePicker.show()
    }

    interface MyDatePicker {
        fun onDateSelect(date: Long)
    }

    interface MyTimePicker {
        fun onTimeSelect(time: Long)
    }

    /**
     * @param dayOffset 0 is today, 1 is tomorrow
     */
    fun getHijriDate(context: Context, dayOffset: Int): String {
        val uCal = UmmalquraCalendar()
        // The stored offset is added together with dayOffset in one step; e.g. a setting of -1
        // with dayOffset 1 leaves the Hijri date at today.
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt() + dayOffset)
        val arr = context.resources.getStringArray(R.array.islamic_months)
        // The loop finds the name whose index equals the 0-based Hijri month; if the array is
        // shorter than that index, the method falls through to "".
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                // The weekday name comes from the Gregorian today plus dayOffset and ignores the
                // stored Hijri offset, unlike getHijriDateNextPre, whose weekday follows the
                // shifted Hijri calendar.
                return getSdfDefault("EEEE").format(Calendar.getInstance().apply { add(Calendar.DATE, dayOffset) }.time) + " " + uCal.get(Calendar.DAY_OF_MONTH) + " " + arr[i] + " " + uCal.get(Calendar.YEAR)
            }
        }
        return ""
    }

    /**
     * Gives "day monthName" for the given Gregorian instant after the stored offset, with no
     * weekday or year.
     */
    fun getHijriDate(context: Context, greCalendar: Calendar): String {
        val uCal = UmmalquraCalendar()
        uCal.setTime(greCalendar.time)
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt())
        val arr = context.resources.getStringArray(R.array.islamic_months)
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                return uCal.get(Calendar.DAY_OF_MONTH).toString() + " " + arr[i]
            }
        }
        return ""
    }

    fun getHijriMonthYear(context: Context, greCalendar: Calendar): String {
        val uCal = UmmalquraCalendar()
        uCal.setTime(greCalendar.time)
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt())
        val arr = context.resources.getStringArray(R.array.islamic_months)
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                return arr[i] + " " + Utils.getLocaleString(context, uCal.get(Calendar.YEAR).toString())
            }
        }
        return ""
    }

    fun getHijriDateNextPre(context: Context, dayOffset: Int): String {
        val uCal = UmmalquraCalendar()
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt() + dayOffset)
        val arr = context.resources.getStringArray(R.array.islamic_months)
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                // The weekday here is formatted from the shifted Hijri instant, so the stored
                // offset also moves the weekday.
                return getSdfDefault("EEEE").format(uCal.timeInMillis) + " " + uCal.get(Calendar.DAY_OF_MONTH) + " " + arr[i] + " " + uCal.get(Calendar.YEAR)
            }
        }
        return ""
    }

    /**
     * @param monthOffset 0 is the current month, 1 is the next month
     */
    fun getHijriMonthYear(context: Context, monthOffset: Int): String {
        // Kotlin division and remainder truncate toward zero: 14 gives years 1 and months 2, and
        // -13 gives years -1 and months -1.
        var years = (monthOffset / 12)
        val months = monthOffset % 12

        val uCal = UmmalquraCalendar()
        uCal.set(Calendar.YEAR, uCal.get(Calendar.YEAR) + years)
        uCal.set(Calendar.MONTH, uCal.get(Calendar.MONTH) + months)
        // The day offset is applied after the month shift, so a nonzero setting can move the date
        // into a neighbouring month.
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt())
        val arr = context.resources.getStringArray(R.array.islamic_months)
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                return arr[i] + " " + Utils.getLocaleString(context, uCal.get(Calendar.YEAR).toString())
            }
        }
        return ""
    }

    /**
     * Applies no stored offset; the calendar is used as given, e.g. one returned by
     * getHijriCalendar.
     */
    fun getHijriMonthYear(context: Context, uCal: UmmalquraCalendar): String {
        val arr = context.resources.getStringArray(R.array.islamic_months)
        for (i in arr.indices) {
            if (uCal.get(Calendar.MONTH) == i) {
                return arr[i] + " " + Utils.getLocaleString(context, uCal.get(Calendar.YEAR).toString())
            }
        }
        return ""
    }

    /**
     * @param monthOffset 0 is the current month, 1 is the next month
     */
    fun getHijriCalendar(context: Context, monthOffset: Int): UmmalquraCalendar {
        // Uses the same year and month split as the month-year label above, but returns the
        // shifted calendar itself.
        val years = (monthOffset / 12)
        val months = monthOffset % 12

        val uCal = UmmalquraCalendar()
        uCal.set(Calendar.YEAR, uCal.get(Calendar.YEAR) + years)
        uCal.set(Calendar.MONTH, uCal.get(Calendar.MONTH) + months)
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt())
        return uCal
    }

    fun getGregorianMonthYear(context: Context, monthOffset: Int): String {
        val cal = Calendar.getInstance()
        // Calendar.add carries into the year, e.g. November plus 3 gives February of the next
        // year.
        cal.add(Calendar.MONTH, monthOffset)
        val sdf = getSdfDefault("MMM")
        return sdf.format(cal.timeInMillis) + " " + Utils.getLocaleString(context, cal.get(Calendar.YEAR).toString())
    }

    fun getGregorianCalendar(monthOffset: Int): Calendar {
        val cal = GregorianCalendar.getInstance()
        cal.add(Calendar.MONTH, monthOffset)
        return cal
    }

    fun getGreCalendarFromHijri(uCal: UmmalquraCalendar): Calendar {
        val greCal = GregorianCalendar.getInstance()
        // Copies the instant unchanged, so an offset added by getHijriCalendarFromGre stays in the
        // result.
        greCal.setTime(uCal.time)
        return greCal
    }

    fun getHijriCalendarFromGre(context: Context, greCal: Calendar): UmmalquraCalendar {
        val uCal = UmmalquraCalendar()
        uCal.setTime(greCal.time)
        uCal.add(Calendar.DATE, SettingsStore.getHijriCalOffset(context).toInt())
        return uCal
    }

    fun getHijriYear(yearOffset: Int): String {
        val uCal = UmmalquraCalendar()
        // No stored Hijri offset is applied to the year.
        uCal.set(Calendar.YEAR, uCal.get(Calendar.YEAR) + yearOffset)
        return uCal.get(Calendar.YEAR).toString()
    }

    fun getOffset(timeNew: Date, timeOld: Date): Long {
        // Millisecond difference; it is positive when timeNew is later.
        return timeNew.time - timeOld.time
    }

    fun getTimerLabel(millis: Int) = getTimerLabel(millis.toLong())

    fun getTimerLabel(millis: Long): String {
        // Each unit is computed from the total millis and then wrapped, e.g. 3725000 ms gives 3725
        // s, 62 min and 1 h, shown as "01:02:05"; hours wrap at 24.
        val seconds = millis / 1000
        val minutes = millis / (1000 * 60)
        val hours = millis / (1000 * 60 * 60)

        return twoDigit(hours % 24) + ":" + twoDigit(minutes % 60) + ":" + twoDigit(seconds % 60)
    }

    fun twoDigit(number: Long): String {
        // Pads with a leading zero to at least two digits, e.g. 7 becomes "07"; three-digit values
        // are kept as they are.
        return String.format("%02d", number)
    }

    fun getSdf(format: String): SimpleDateFormat {
        // Locale.US keeps month and day names and digits the same on every device; getSdfDefault
        // follows the device locale instead.
        return SimpleDateFormat(format, Locale.US)
    }

    fun getSdfDefault(format: String): SimpleDateFormat {
        return SimpleDateFormat(format, Locale.getDefault())
    }

    fun getOnlyFutureTime(todayTime: Date, azanTime: Date): Date {
        val diff = azanTime.time - todayTime.time
        // A time already past moves to the next day, e.g. now 20:00 and 05:00 today gives 05:00
        // tomorrow; an equal time is returned unchanged.
        return if (diff < 0) {
            val calendar = Calendar.getInstance()
            calendar.setTime(azanTime)
            calendar.add(Calendar.DATE, 1)
            calendar.getTime()
        } else {
            azanTime
        }
    }

    fun getTimeLeft(context: Context, seconds: Long): String {
        var label: String

        // Integer division rounds down, so 3599 s shows 59 minutes and 7199 s shows 1 hour.
        if (seconds < 60) { //less than a minute
            label = Utils.getLocaleString(context, seconds.toString()) + " " + context.resources.getString(R.string.sec_left)
        } else if (seconds < 3600) { //less than an hour
            val minLeft = seconds / 60
            label = Utils.getLocaleString(context, minLeft.toString()) + " " + context.resources.getString(R.string.min_left)
        } else {
            val hourLeft = seconds / 3600
            label = Utils.getLocaleString(context, hourLeft.toString()) + " " + context.resources.getString(R.string.hour_left)
        }
        return label
    }
}
