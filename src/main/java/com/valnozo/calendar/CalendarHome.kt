/*
 * Shows a calendar screen that switches between a month of daily prayer times and a year of
 * Islamic events. Prayer-times months can be counted in Gregorian or Hijri months. Click handlers
 * change the mode flags and the relative month or year offsets, then call a load function. Each
 * load function first rewrites the previous, current and next labels, then fills the shared
 * ListView. Prayer times are computed in a background AsyncTask, while events are built on the
 * main thread. The share button renders the whole list to a JPEG in the cache and sends it through
 * a FileProvider URI.
 */
package com.valnozo.calendar

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil
import com.valnozo.util.MyTimeUtils
import com.valnozo.util.Utils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CalendarHome : BaseActivity() {

    /**
     * Number of months away from the current Gregorian month: 0 is this month and -1 the previous
     * one. It is reset to 0 whenever the Gregorian button is pressed.
     */
    var grePrayTimesMonthOffset: Int = 0
    /**
     * Number of months away from the current Hijri month, used the same way as the Gregorian
     * offset but only while Hijri prayer times are shown. The Hijri button resets it to 0.
     */
    var hijriPrayTimesMonthOffset: Int = 0
    /**
     * Number of Hijri years away from the current one for the events list. No tab click resets it,
     * so switching to prayer times and back keeps the same year.
     */
    var hijriEventsYearOffset: Int = 0

    /**
     * Chooses which list loads, which offset the previous and next buttons change, and which
     * adapter type the share task casts the list adapter to.
     */
    var isPrayerTimes = true
    /**
     * Only read while prayer times are shown; it is kept while events are visible, so returning to
     * prayer times restores the same calendar type.
     */
    var isGregorian = true

    /**
     * Saved list position, first visible row and its pixel offset. -1 in either field means no
     * position is waiting to be applied.
     */
    var index = -1
    var top = -1

    /**
     * Set by GetBitmapTask on its background thread. It begins with "/" because it is appended
     * directly to the directory path string.
     */
    var imageName: String = ""
    var imagePath: String = ""

    /**
     * Current Hijri year with English digits, set once in onCreate. loadHijriEvents compares the
     * viewed year against it to decide whether any event may be highlighted.
     */
    var cHijriYear = ""

    /**
     * The layout must be in place before themeSettings and setClickListeners look up views.
     * cHijriYear must be set before loadScreen, because loading events reads it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        replaceContentLayout(R.layout.activity_calendar_home)
        themeSettings()
        setClickListeners()
        cHijriYear = Utils.getEnglishString(MyTimeUtils.getHijriYear(0))
        LogUtil.loge("hyear: $cHijriYear")
        // A fresh start loads with the field defaults. A restore first copies the saved mode,
        // offsets and list position, using the same defaults for missing keys, and then loads.
        if (bundle == null) {
            loadScreen()
        } else {
            isPrayerTimes = bundle.getBoolean("isPrayerTimes", true)
            isGregorian = bundle.getBoolean("isGregorian", true)
            hijriPrayTimesMonthOffset = bundle.getInt("hijriPrayTimesMonthOffset", 0)
            grePrayTimesMonthOffset = bundle.getInt("grePrayTimesMonthOffset", 0)
            hijriEventsYearOffset = bundle.getInt("hijriEventsYearOffset", 0)

            index = bundle.getInt("index", -1)
            top = bundle.getInt("top", -1)

            loadScreen()
        }
    }

    /**
     * Tints the three toolbar icons and gives the previous and next buttons their rounded empty
     * background.
     */
    private fun themeSettings() {
        Utils.setTintColor(this, findViewById(R.id.menu))
        Utils.setTintColor(this, findViewById(R.id.back))
        Utils.setTintColor(this, findViewById(R.id.share))
        findViewById<Button>(R.id.preMonth).background = Utils.getEmptyButtonRound(this)
        findViewById<Button>(R.id.nextMonth).background = Utils.getEmptyButtonRound(this)
    }

    /**
     * Loads the list for the current mode flags and highlights the matching toggle buttons. The
     * events view hides the Gregorian and Hijri selector row, because events are only listed by
     * Hijri year.
     */
    private fun loadScreen() {

        if (isPrayerTimes) {
            if (isGregorian) {
                loadGrePrayerTimes()
                showGreSelected()
            } else {
                loadHijriPrayerTimes()
                showHijriSelected()
            }
            showPrayerTimesSelected()
        } else {
            loadHijriEvents()
            showEventsSelected()
            findViewById<LinearLayout>(R.id.calendarType).visibility = View.GONE
        }

        // The position is applied right after the adapter is set and then cleared: here for the
        // events list, in LoadPrayTimes.onPostExecute for prayer times. Later reloads from button
        // clicks therefore start at the top instead of jumping to the old position.
        if (!isPrayerTimes && index != -1 && top != -1) {
            findViewById<ListView>(R.id.listView).setSelectionFromTop(index, top)
            index = -1
            top = -1
        }
    }

    /**
     * Marks the prayer-times toggle as filled and the events toggle as empty. showEventsSelected
     * below does the reverse.
     */
    private fun showPrayerTimesSelected() {
        findViewById<Button>(R.id.prayerTimes).background = Utils.getLeftButtonTintFill(this)
        findViewById<Button>(R.id.events).background = Utils.getRightButtonTintEmpty(this)
        Utils.setFillButtonTintTextColor(this, findViewById<Button>(R.id.prayerTimes))
        Utils.setEmptyButtonTintTextColor(this, findViewById<Button>(R.id.events))
    }

    private fun showEventsSelected() {
        findViewById<Button>(R.id.events).background = Utils.getRightButtonTintFill(this)
        findViewById<Button>(R.id.prayerTimes).background = Utils.getLeftButtonTintEmpty(this)
        Utils.setFillButtonTintTextColor(this, findViewById<Button>(R.id.events))
        Utils.setEmptyButtonTintTextColor(this, findViewById<Button>(R.id.prayerTimes))
    }

    /**
     * Fills the Gregorian half of the calendar-type toggle and empties the Hijri half.
     * showHijriSelected below does the reverse.
     */
    private fun showGreSelected() {
        findViewById<Button>(R.id.gregorian).background = Utils.getLeftButtonFill(this)
        findViewById<Button>(R.id.hijri).background = Utils.getRightButtonEmpty(this)
        Utils.setFillButtonTextColor(this, findViewById<Button>(R.id.gregorian))
        Utils.setEmptyButtonTextColor(this, findViewById<Button>(R.id.hijri))
    }

    private fun showHijriSelected() {
        findViewById<Button>(R.id.hijri).background = Utils.getRightButtonFill(this)
        findViewById<Button>(R.id.gregorian).background = Utils.getLeftButtonEmpty(this)
        Utils.setFillButtonTextColor(this, findViewById<Button>(R.id.hijri))
        Utils.setEmptyButtonTextColor(this, findViewById<Button>(R.id.gregorian))
    }

    /**
     * Wires every control on the screen. Each handler updates the mode flags or offsets before
     * calling a load function, because the load functions read those fields.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.menu))
            drawerToggle()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.back))
            finish()
        }
        findViewById<ImageView>(R.id.share).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.share))
            // A new task is created on every tap, because an AsyncTask instance can run only once.
            GetBitmapTask().execute()
        }
        // Keeps the existing month offsets, so returning from events shows the month that was open
        // before. The calendar-type row is shown again.
        findViewById<Button>(R.id.prayerTimes).setOnClickListener {
            isPrayerTimes = true
            if (isGregorian) {
                loadGrePrayerTimes()
            } else {
                loadHijriPrayerTimes()
            }
            showPrayerTimesSelected()
            findViewById<LinearLayout>(R.id.calendarType).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.events).setOnClickListener {
            isPrayerTimes = false
            loadHijriEvents()
            showEventsSelected()
            findViewById<LinearLayout>(R.id.calendarType).visibility = View.GONE
        }
        // Selecting Gregorian always jumps back to the current Gregorian month.
        findViewById<Button>(R.id.gregorian).setOnClickListener {
            isGregorian = true
            grePrayTimesMonthOffset = 0
            loadGrePrayerTimes()
            showGreSelected()
        }
        // Selecting Hijri always jumps back to the current Hijri month.
        findViewById<Button>(R.id.hijri).setOnClickListener {
            isGregorian = false
            hijriPrayTimesMonthOffset = 0
            loadHijriPrayerTimes()
            showHijriSelected()
        }
        // Steps whichever offset is active back by one: a month for prayer times, a year for
        // events. The load call then rewrites the three labels from the new offset.
        findViewById<Button>(R.id.preMonth).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.preMonth))
            if (isPrayerTimes) {
                if (isGregorian) {
                    grePrayTimesMonthOffset -= 1
                    loadGrePrayerTimes()
                } else {
                    hijriPrayTimesMonthOffset -= 1
                    loadHijriPrayerTimes()
                }
            } else {
                hijriEventsYearOffset -= 1
                loadHijriEvents()
            }
        }
        // Same as the previous button, but steps the active offset forward by one.
        findViewById<Button>(R.id.nextMonth).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.nextMonth))
            if (isPrayerTimes) {
                if (isGregorian) {
                    grePrayTimesMonthOffset += 1
                    loadGrePrayerTimes()
                } else {
                    hijriPrayTimesMonthOffset += 1
                    loadHijriPrayerTimes()
                }
            } else {
                hijriEventsYearOffset += 1
                loadHijriEvents()
            }
        }
    }

    /**
     * The month labels change right away, while the rows arrive later when LoadPrayTimes finishes.
     */
    private fun loadGrePrayerTimes() {
        loadGrePrayerTimesMonths()
        LoadPrayTimes().execute()
    }

    private fun loadHijriPrayerTimes() {
        loadHijriPrayerTimesMonths()
        LoadPrayTimes().execute()
    }

    /**
     * Labels use offset-1, offset and offset+1. For example, offset 2 shows the months two ahead
     * of now, with one and three ahead on either side.
     */
    private fun loadGrePrayerTimesMonths() {
        findViewById<Button>(R.id.preMonth).text =
            MyTimeUtils.getGregorianMonthYear(this, grePrayTimesMonthOffset - 1)
        findViewById<TextView>(R.id.cMonth).text =
            MyTimeUtils.getGregorianMonthYear(this, grePrayTimesMonthOffset)
        findViewById<Button>(R.id.nextMonth).text =
            MyTimeUtils.getGregorianMonthYear(this, grePrayTimesMonthOffset + 1)

        // Text sizes are chosen from the new label lengths, so this must run after the labels are
        // set.
        handleTextSizes()
    }

    private fun loadHijriPrayerTimesMonths() {
        findViewById<Button>(R.id.preMonth).text =
            MyTimeUtils.getHijriMonthYear(this, hijriPrayTimesMonthOffset - 1)
        findViewById<TextView>(R.id.cMonth).text =
            MyTimeUtils.getHijriMonthYear(this, hijriPrayTimesMonthOffset)
        findViewById<Button>(R.id.nextMonth).text =
            MyTimeUtils.getHijriMonthYear(this, hijriPrayTimesMonthOffset + 1)

        handleTextSizes()
    }

    /**
     * Builds the events list on the main thread. Row type -1 is the year header and row type 0 is
     * an event; the final Boolean marks a highlighted row.
     */
    private fun loadHijriEvents() {
        loadHijriEventsYears()
        val eventsModels = ArrayList<EventsModel>()
        // Reads the year label that loadHijriEventsYears just wrote, so that call must come first.
        val yearTitle = findViewById<TextView>(R.id.cMonth).text.toString()
        eventsModels.add(EventsModel(-1, yearTitle, "", "", ""))

        // Only the first upcoming event of the current Hijri year is highlighted
        var eventsMatched = false
        // The event names, R.array.islamicEventsDates and Constants.islamicEventsArray are read by
        // the same index, so all three must have matching order and length. Each Constants entry
        // is "month,day" or "month,start-end".
        for ((count, eventName) in resources.getStringArray(R.array.islamicEvents).withIndex()) {
            val dates = resources.getStringArray(R.array.islamicEventsDates)
            val eventsDates = Constants.islamicEventsArray

            val hijriCalendar = UmmalquraCalendar()
            // The first comma field goes straight into Calendar.MONTH of the UmmalquraCalendar.
            val hijriMonth = eventsDates[count].split(",")[0].toInt()
            // The year is parsed as a number for the calendar. viewedYear is the same year with
            // English digits, so it can be compared as a string with cHijriYear.
            val hijriYear = MyTimeUtils.getHijriYear(hijriEventsYearOffset).toInt()
            val viewedYear = Utils.getEnglishString(MyTimeUtils.getHijriYear(hijriEventsYearOffset))
            val dateString: String

            // A "-" in the day field marks a multi-day event. Start and end dates are each
            // converted and then joined into one string.
            if (eventsDates[count].split(",")[1].contains("-")) {
                val hijriDateStart = eventsDates[count].split(",")[1].split("-")[0].toInt()
                val hijriDateEnd = eventsDates[count].split(",")[1].split("-")[1].toInt()

                hijriCalendar.set(Calendar.YEAR, hijriYear)
                hijriCalendar.set(Calendar.MONTH, hijriMonth)
                hijriCalendar.set(Calendar.DAY_OF_MONTH, hijriDateStart)
                // The user's Hijri day offset setting is added in days. It can move the date into
                // a neighbouring month or year.
                hijriCalendar.add(
                    Calendar.DAY_OF_YEAR,
                    SettingsStore.getHijriCalOffset(this).toInt()
                )
                // Converts to Gregorian for display. English uses getSdf and other languages use
                // getSdfDefault, with the short "EEE dd MMM" pattern.
                val greCalendar = MyTimeUtils.getGreCalendarFromHijri(hijriCalendar)
                val startDate = if (SettingsStore.getLanguage(this) == Constants.en) {
                    MyTimeUtils.getSdf("EEE dd MMM").format(greCalendar.timeInMillis)
                } else {
                    MyTimeUtils.getSdfDefault("EEE dd MMM").format(greCalendar.timeInMillis)
                }

                val newHijriCalendar = UmmalquraCalendar()
                newHijriCalendar.set(Calendar.YEAR, hijriYear)
                newHijriCalendar.set(Calendar.MONTH, hijriMonth)
                newHijriCalendar.set(Calendar.DAY_OF_MONTH, hijriDateEnd)
                newHijriCalendar.add(
                    Calendar.DAY_OF_YEAR,
                    SettingsStore.getHijriCalOffset(this).toInt()
                )
                val newGreCalendar = MyTimeUtils.getGreCalendarFromHijri(newHijriCalendar)
                val endDate = if (SettingsStore.getLanguage(this) == Constants.en) {
                    MyTimeUtils.getSdf("EEE dd MMM").format(newGreCalendar.timeInMillis)
                } else {
                    MyTimeUtils.getSdfDefault("EEE dd MMM").format(newGreCalendar.timeInMillis)
                }
                dateString = "$startDate - $endDate"

                // Highlighting is only considered in the current Hijri year and only until one
                // event has matched. The range is judged by its end date, so an event still under
                // way counts as upcoming.
                if (viewedYear == cHijriYear && !eventsMatched) {
                    // Compares dates as "dd-MM-yyyy" strings, so any time of day on the same
                    // calendar date counts as today.
                    if (MyTimeUtils.getSdf("dd-MM-yyyy")
                            .format(System.currentTimeMillis()) == MyTimeUtils.getSdf("dd-MM-yyyy")
                            .format(newGreCalendar.timeInMillis)
                    ) {
                        eventsMatched = true
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                true
                            )
                        )
                        continue
                    }
                    // An event whose end has already passed is added without a highlight and the
                    // loop moves on. Otherwise whole days remaining are counted with truncating
                    // division; for example, 2.7 days ahead gives 2.
                    val daysOffset: Long = if (System.currentTimeMillis() >= newGreCalendar.timeInMillis) {
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                false
                            )
                        )
                        continue
                    } else {
                        (newGreCalendar.timeInMillis - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)
                    }
                    LogUtil.loge("daysOffset: $daysOffset")
                    // An upcoming event at most 354 days away is highlighted and ends the search.
                    // Later events in the array then fall into the unhighlighted branch.
                    if (daysOffset <= 354) {
                        eventsMatched = true
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                true
                            )
                        )
                    } else {
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                false
                            )
                        )
                    }
                } else {
                    // Events in any Hijri year other than the current one are never highlighted.
                    eventsModels.add(
                        EventsModel(
                            0,
                            findViewById<TextView>(R.id.cMonth).text.toString(),
                            eventName,
                            dates[count],
                            dateString,
                            false
                        )
                    )
                }
            } else {
                // A single-day event follows the same highlight rules using its one date,
                // formatted with the long "EEEE dd MMMM" pattern.
                val hijriDate = eventsDates[count].split(",")[1].toInt()

                hijriCalendar.set(Calendar.YEAR, hijriYear)
                hijriCalendar.set(Calendar.MONTH, hijriMonth)
                hijriCalendar.set(Calendar.DAY_OF_MONTH, hijriDate)
                hijriCalendar.add(
                    Calendar.DAY_OF_YEAR,
                    SettingsStore.getHijriCalOffset(this).toInt()
                )
                val greCalendar = MyTimeUtils.getGreCalendarFromHijri(hijriCalendar)
                dateString = if (SettingsStore.getLanguage(this) == Constants.en) {
                    MyTimeUtils.getSdf("EEEE dd MMMM").format(greCalendar.timeInMillis)
                } else {
                    MyTimeUtils.getSdfDefault("EEEE dd MMMM").format(greCalendar.timeInMillis)
                }

                // The same same-day, already-passed and 354-day checks as in the range branch,
                // applied to the single converted date.
                if (viewedYear == cHijriYear && !eventsMatched) {
                    if (MyTimeUtils.getSdf("dd-MM-yyyy")
                            .format(System.currentTimeMillis()) == MyTimeUtils.getSdf("dd-MM-yyyy")
                            .format(greCalendar.timeInMillis)
                    ) {
                        eventsMatched = true
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                true
                            )
                        )
                        continue
                    }
                    val daysOffset: Long = if (System.currentTimeMillis() >= greCalendar.timeInMillis) {
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                false
                            )
                        )
                        continue
                    } else {
                        (greCalendar.timeInMillis - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)
                    }
                    LogUtil.loge("daysOffset: $daysOffset")
                    if (daysOffset <= 354) {
                        eventsMatched = true
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                true
                            )
                        )
                    } else {
                        eventsModels.add(
                            EventsModel(
                                0,
                                findViewById<TextView>(R.id.cMonth).text.toString(),
                                eventName,
                                dates[count],
                                dateString,
                                false
                            )
                        )
                    }
                } else {
                    eventsModels.add(
                        EventsModel(
                            0,
                            findViewById<TextView>(R.id.cMonth).text.toString(),
                            eventName,
                            dates[count],
                            dateString,
                            false
                        )
                    )
                }
            }
        }
        // Each call replaces the adapter, which resets scrolling. A saved position is reapplied
        // only by loadScreen.
        findViewById<ListView>(R.id.listView).adapter = EventsAdapter(this, eventsModels)
    }

    /**
     * Labels show the previous, current and next Hijri year in locale digits. The current year
     * label also becomes the events header.
     */
    private fun loadHijriEventsYears() {
        findViewById<Button>(R.id.preMonth).text =
            Utils.getLocaleString(this, MyTimeUtils.getHijriYear(hijriEventsYearOffset - 1))
        findViewById<TextView>(R.id.cMonth).text =
            Utils.getLocaleString(this, MyTimeUtils.getHijriYear(hijriEventsYearOffset))
        findViewById<Button>(R.id.nextMonth).text =
            Utils.getLocaleString(this, MyTimeUtils.getHijriYear(hijriEventsYearOffset + 1))

        handleTextSizes()
    }

    /**
     * A label longer than 15 characters gets a smaller size. Portrait uses 10 or 12 and landscape
     * 12 or 14, in the scaled units of TextView.setTextSize(float). For example, a 16-character
     * label in portrait gets 10.
     */
    private fun handleTextSizes() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (findViewById<Button>(R.id.preMonth).text.toString().length > 15) {
                findViewById<Button>(R.id.preMonth).textSize = 10f
            } else {
                findViewById<Button>(R.id.preMonth).textSize = 12f
            }
            if (findViewById<TextView>(R.id.cMonth).text.toString().length > 15) {
                findViewById<TextView>(R.id.cMonth).textSize = 10f
            } else {
                findViewById<TextView>(R.id.cMonth).textSize = 12f
            }
            if (findViewById<Button>(R.id.nextMonth).text.toString().length > 15) {
                findViewById<Button>(R.id.nextMonth).textSize = 10f
            } else {
                findViewById<Button>(R.id.nextMonth).textSize = 12f
            }
        } else {
            if (findViewById<Button>(R.id.preMonth).text.toString().length > 15) {
                findViewById<Button>(R.id.preMonth).textSize = 12f
            } else {
                findViewById<Button>(R.id.preMonth).textSize = 14f
            }
            if (findViewById<TextView>(R.id.cMonth).text.toString().length > 15) {
                findViewById<TextView>(R.id.cMonth).textSize = 12f
            } else {
                findViewById<TextView>(R.id.cMonth).textSize = 14f
            }
            if (findViewById<Button>(R.id.nextMonth).text.toString().length > 15) {
                findViewById<Button>(R.id.nextMonth).textSize = 12f
            } else {
                findViewById<Button>(R.id.nextMonth).textSize = 14f
            }
        }
    }

    /**
     * Saves the mode flags, all three offsets and the list scroll position, which onCreate reads
     * back under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtil.loge("onSaveInstanceState")
        outState.putBoolean("isPrayerTimes", isPrayerTimes)
        outState.putBoolean("isGregorian", isGregorian)
        outState.putInt("hijriPrayTimesMonthOffset", hijriPrayTimesMonthOffset)
        outState.putInt("grePrayTimesMonthOffset", grePrayTimesMonthOffset)
        outState.putInt("hijriEventsYearOffset", hijriEventsYearOffset)

        val listView = findViewById<ListView>(R.id.listView)
        val index = listView.firstVisiblePosition
        val v = listView.getChildAt(0)
        // The pixel offset is the first child's top minus the list padding, or 0 when the list has
        // no children. For example, a child top of -30 with padding 0 restores 30 pixels scrolled
        // into that row.
        val top = if (v == null) 0 else v.top - listView.paddingTop

        outState.putInt("index", index)
        outState.putInt("top", top)

        super.onSaveInstanceState(outState)
    }

    /**
     * Builds one month of prayer-time rows away from the main thread. It reads the mode and offset
     * fields when it runs, and onPostExecute hands the rows to the list on the UI thread.
     */
    inner class LoadPrayTimes : AsyncTask<String, String, ArrayList<PrayTimesModel>>() {

        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        /**
         * The first row is a header of type -1; every later row is one day of the month with its
         * dates and six prayer times.
         */
        override fun doInBackground(vararg str: String): ArrayList<PrayTimesModel> {

            val prayTimesModels = ArrayList<PrayTimesModel>()
            val cHijriMonthYearGre: String
            // The header names the selected calendar's month first, followed by the other
            // calendar's month covering day 1.
            if (isGregorian) {
                val calendar = MyTimeUtils.getGregorianCalendar(grePrayTimesMonthOffset)
                calendar.set(Calendar.DAY_OF_MONTH, 1)

                val greMonthYear = MyTimeUtils.getSdfDefault("MMMM yyyy").format(calendar.timeInMillis)
                cHijriMonthYearGre = "$greMonthYear, ${MyTimeUtils.getHijriMonthYear(this@CalendarHome, calendar)}"
            } else {
                val calendar = MyTimeUtils.getHijriCalendar(this@CalendarHome, hijriPrayTimesMonthOffset)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val greCalendar = MyTimeUtils.getGreCalendarFromHijri(calendar)
                val greMonthYear = MyTimeUtils.getSdfDefault("MMMM yyyy").format(greCalendar.timeInMillis)
                cHijriMonthYearGre = "${MyTimeUtils.getHijriMonthYear(this@CalendarHome, calendar)}, $greMonthYear"
            }
            // Header row: type -1 with the month label and empty strings for all day fields.
            prayTimesModels.add(PrayTimesModel(-1, cHijriMonthYearGre, "", "", "", "", "", "", "", "", ""))
            if (isGregorian) {
                val calendar = MyTimeUtils.getGregorianCalendar(grePrayTimesMonthOffset)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                // Location and calculation settings are read once per load rather than once per
                // day.
                val latitude = SettingsStore.getCurrentLocationLatitude(this@CalendarHome)
                val longitude = SettingsStore.getCurrentLocationLongitude(this@CalendarHome)
                val calculationMethod = SettingsStore.getCalculationMethod(this@CalendarHome)
                val juristicMethod = SettingsStore.getJuristicMethod(this@CalendarHome)
                val highLats = SettingsStore.getHighLats(this@CalendarHome)
                val format = SettingsStore.getFormat(this@CalendarHome)
                // Walks from day 1 for up to 31 iterations, adding one day at the end of each.
                // When the month runs out, the calendar rolls over to day 1 of the next month and
                // the check below stops the loop. For example, in April the 31st iteration sees
                // day 1, and 31 > 1 breaks.
                for (dateOfMonth in 1..31) {

                    val dayOfWeek = if (SettingsStore.getLanguage(this@CalendarHome) == Constants.en) {
                        MyTimeUtils.getSdf("EEE").format(calendar.timeInMillis)
                    } else {
                        MyTimeUtils.getSdfDefault("EEEE").format(calendar.timeInMillis)
                    }
                    val gregorianDate = if (SettingsStore.getLanguage(this@CalendarHome) == Constants.en) {
                        MyTimeUtils.getSdf("dd MMM").format(calendar.timeInMillis)
                    } else {
                        MyTimeUtils.getSdfDefault("dd MMMM").format(calendar.timeInMillis)
                    }

                    val hijriDate = MyTimeUtils.getHijriDate(this@CalendarHome, calendar)
                    // java.util.Calendar months are zero-based, so +1 passes month numbers 1 to
                    // 12.
                    val azanTimes = AzanUtils.getAzanTimes(
                        this@CalendarHome,
                        calculationMethod,
                        latitude,
                        longitude,
                        juristicMethod,
                        highLats,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        format
                    )

                    // Runs after the times are computed but before the row is added, so the day
                    // from the next month never becomes a row.
                    if (dateOfMonth > calendar.get(Calendar.DAY_OF_MONTH)) {
                        break
                    }
                    prayTimesModels.add(
                        PrayTimesModel(
                            0,
                            cHijriMonthYearGre,
                            dayOfWeek,
                            gregorianDate,
                            hijriDate,
                            azanTimes.fajrTime,
                            azanTimes.sunriseTime,
                            azanTimes.dhurTime,
                            azanTimes.asrTime,
                            azanTimes.magribTime,
                            azanTimes.ishaTime
                        )
                    )
                    calendar.add(Calendar.DATE, 1)
                }
            } else {
                // Hijri months have 29 or 30 days, so the loop allows up to 30. For a 29-day
                // month, iteration 30 sees day 1 of the next month, and 30 > 1 breaks.
                val hijriCalendar = MyTimeUtils.getHijriCalendar(this@CalendarHome, hijriPrayTimesMonthOffset)
                hijriCalendar.set(Calendar.DAY_OF_MONTH, 1)
                val latitude = SettingsStore.getCurrentLocationLatitude(this@CalendarHome)
                val longitude = SettingsStore.getCurrentLocationLongitude(this@CalendarHome)
                val calculationMethod = SettingsStore.getCalculationMethod(this@CalendarHome)
                val juristicMethod = SettingsStore.getJuristicMethod(this@CalendarHome)
                val highLats = SettingsStore.getHighLats(this@CalendarHome)
                val format = SettingsStore.getFormat(this@CalendarHome)
                for (dateOfHijriMonth in 1..30) {
                    val hijriDate = MyTimeUtils.getHijriDate(this@CalendarHome, hijriCalendar)
                    // The weekday and Gregorian date are formatted from the Hijri calendar's time
                    // in milliseconds, so they describe the same day as hijriDate.
                    val dayOfWeek = if (SettingsStore.getLanguage(this@CalendarHome) == Constants.en) {
                        MyTimeUtils.getSdf("EEE").format(hijriCalendar.timeInMillis)
                    } else {
                        MyTimeUtils.getSdfDefault("EEEE").format(hijriCalendar.timeInMillis)
                    }
                    val gregorianDate = if (SettingsStore.getLanguage(this@CalendarHome) == Constants.en) {
                        MyTimeUtils.getSdf("dd MMM").format(hijriCalendar.timeInMillis)
                    } else {
                        MyTimeUtils.getSdfDefault("dd MMMM").format(hijriCalendar.timeInMillis)
                    }

                    // The prayer calculation takes Gregorian year, month and day, so the Hijri day
                    // is converted first.
                    val greCalendar = MyTimeUtils.getGreCalendarFromHijri(hijriCalendar)
                    val azanTimes = AzanUtils.getAzanTimes(
                        this@CalendarHome,
                        calculationMethod,
                        latitude,
                        longitude,
                        juristicMethod,
                        highLats,
                        greCalendar.get(Calendar.YEAR),
                        greCalendar.get(Calendar.MONTH) + 1,
                        greCalendar.get(Calendar.DAY_OF_MONTH),
                        format
                    )
                    val d = hijriCalendar.get(Calendar.DAY_OF_MONTH)
                    LogUtil.loge("d: $d")
                    if (dateOfHijriMonth > d) {
                        LogUtil.loge("greater: break")
                        break
                    }

                    prayTimesModels.add(
                        PrayTimesModel(
                            0,
                            cHijriMonthYearGre,
                            dayOfWeek,
                            gregorianDate,
                            hijriDate,
                            azanTimes.fajrTime,
                            azanTimes.sunriseTime,
                            azanTimes.dhurTime,
                            azanTimes.asrTime,
                            azanTimes.magribTime,
                            azanTimes.ishaTime
                        )
                    )

                    hijriCalendar.add(Calendar.DATE, 1)
                }
            }

            return prayTimesModels
        }

        /**
         * Hides the progress indicator, sets the new adapter and applies a pending saved position
         * once, clearing it so later month changes open at the top.
         */
        override fun onPostExecute(prayTimesModels: ArrayList<PrayTimesModel>) {
            super.onPostExecute(prayTimesModels)
            hideProgress()
            findViewById<ListView>(R.id.listView).adapter =
                PrayTimesAdapter(this@CalendarHome, prayTimesModels)
            if (index != -1 && top != -1) {
                findViewById<ListView>(R.id.listView).setSelectionFromTop(index, top)
                index = -1
                top = -1
            }
        }
    }

    /**
     * Captures the whole list as an image and shares it. onPreExecute prepares the list on the UI
     * thread, doInBackground writes the JPEG, and onPostExecute restores the list and opens the
     * share chooser.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetBitmapTask : AsyncTask<String, String, File>() {
        override fun doInBackground(vararg params: String): File {
            val lView = findViewById<ListView>(R.id.listView)
            // The header and footer made visible in onPreExecute are part of this capture.
            val bitmap = Utils.getWholeListViewItemsToBitmap(lView)

            // The file name uses a yyyyMMdd_HHmmss timestamp, so captures taken in different
            // seconds get different names.
            val format = SimpleDateFormat("yyyyMMdd_HHmmss")
            val date = Date()
            imageName = "/image_" + format.format(date) + ".jpg"

            try {
                // Deleting the images folder first leaves only the newest capture in the cache.
                File(cacheDir, "images").deleteRecursively()
                val imagesDir = File(cacheDir, "images")
                imagesDir.mkdirs()
                val outputStream = FileOutputStream(imagesDir.toString() + imageName)
                // JPEG at quality 100; the stream is closed right after writing so the file is
                // complete before it is shared.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val imagesDir = File(cacheDir, "images")
            return File(imagesDir, imageName)
        }

        /**
         * Shows the scan label and the adapter's header and footer before the capture runs. The
         * adapter is cast to the type that isPrayerTimes implies.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
            findViewById<TextView>(R.id.scan).visibility = View.VISIBLE
            if (isPrayerTimes) {
                val prayerTimesAdapter = findViewById<ListView>(R.id.listView).adapter
                (prayerTimesAdapter as PrayTimesAdapter).showHeaderFooter()
            } else {
                val eventsAdapter = findViewById<ListView>(R.id.listView).adapter
                (eventsAdapter as EventsAdapter).showHeaderFooter()
            }
        }

        /**
         * Reverses the onPreExecute changes, then shares the written file.
         */
        override fun onPostExecute(file: File) {
            super.onPostExecute(file)
            hideProgress()
            findViewById<TextView>(R.id.scan).visibility = View.GONE
            if (isPrayerTimes) {
                val prayerTimesAdapter = findViewById<ListView>(R.id.listView).adapter
                (prayerTimesAdapter as PrayTimesAdapter).hideHeaderFooter()
            } else {
                val eventsAdapter = findViewById<ListView>(R.id.listView).adapter
                (eventsAdapter as EventsAdapter).hideHeaderFooter()
            }
            // FileProvider only accepts this authority if it matches a provider declared in the
            // manifest, and the file must lie under a path that provider exposes. Otherwise
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                this@CalendarHome,
                "com.valnozo.fileprovider",
                file
            )
            if (uri != null) {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "image/jpeg"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(
                    Intent.createChooser(
                        intent,
                        resources.getString(R.string.share)
                    )
                )
            }
        }
    }
}
