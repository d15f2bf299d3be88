/*
 * MainActivity is the home screen. It shows prayer times for the saved location, a countdown to
 * the next prayer, an azkar category grid, shortcuts to the other feature screens, and three bell
 * toggles for each prayer. onCreate builds the static UI and schedules alarms. onResume registers
 * the "Azan" receiver, starts a one-second countdown loop and, when auto-location is on, goes
 * through the permission check, a GPS fix and an AddressTask that reverse-geocodes off the main
 * thread. The flags foreground and resumeTimer gate the loop and the restarts, and dayOffset
 * picks which day's times are shown. Theme, locale and time-zone changes take effect through
 * reloadScreen, which restarts the activity.
 */
package com.valnozo.main

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.valnozo.Audio.AudioHome
import com.valnozo.Azan.Settings
import com.valnozo.Azkar.AzkarDetail
import com.valnozo.Azkar.AzkarHome
import com.valnozo.Azkar.adapter.AzkarMainAdapter
import com.valnozo.Azkar.database.AzkarDbHelper
import com.valnozo.Mosques.MosquesHome
import com.valnozo.Qibla.QiblaHome
import com.valnozo.Quran.QuranHome
import com.valnozo.R
import com.valnozo.about.AboutUs
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.browser.MBrowser
import com.valnozo.calendar.CalendarHome
import com.valnozo.constants.Constants
import com.valnozo.dreams.DreamsHome
import com.valnozo.hadith.HadithHome
import com.valnozo.help.HelpHome
import com.valnozo.interface_.MyGpsResult
import com.valnozo.model.AzanModel
import com.valnozo.model.UpcomingAzanModel
import com.valnozo.receiver.MyWidgetReceiver
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.TafsirHome
import com.valnozo.util.AlarmUtils
import com.valnozo.util.AzanUtils
import com.valnozo.util.ExpandableHeightGridView
import com.valnozo.util.LocationUtil
import com.valnozo.util.LogUtil
import com.valnozo.util.MyTimeUtils
import com.valnozo.util.PopupUtil
import com.valnozo.util.Utils
import com.valnozo.widget.MyWidgetProvider

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : BaseActivity() {

    /**
     * Cleared by SelectLanguageRunnable 200 ms after a language is picked in the first-launch
     * popup; the code shown here never sets it to true.
     */
    var timerStarted = false

    /**
     * Days between today and the day whose prayer times and Hijri date are on screen. The arrow
     * buttons add or subtract one, and the refresh button and loadHomeData reset it to 0. For
     * example, two taps on the left arrow give -2, which shows the times for two days ago.
     */
    var dayOffset = 0
    /**
     * True only between onResume and onPause. When the countdown reaches zero, or an "Azan"
     * broadcast arrives, the screen is restarted only while this is set, so a paused activity is
     * never recreated in the background.
     */
    var foreground = false
    /**
     * countDownTimerNew returns at once when this is false. Clearing it in onPause therefore ends
     * the one-second loop at its next tick, without removing the posted callback.
     */
    var resumeTimer = false
    /**
     * Set by AddressTask once a non-empty address has been shown. After that, later GPS callbacks
     * skip saving coordinates and reloading the home data.
     */
    var locFound = false
    /**
     * Created lazily on the first countdown tick and then reused, so every tick posts to the same
     * Handler.
     */
    var timerHandler: Handler? = null
    /**
     * Built once, on the first tick that reaches the posting branch. Each run takes the current
     * date, so a screen kept or resumed on a later day counts down on that day.
     */
    var timerRunnable: Runnable? = null


    /**
     * Captured when the activity instance is constructed. Each tick compares it with the current
     * default zone. Because reloadScreen makes a fresh instance, the new zone becomes the baseline
     * after a restart.
     */
    var oldTimeZone: TimeZone = TimeZone.getDefault()
    /**
     * Overwritten with the current default zone on every countdown tick, only for the comparison
     * with oldTimeZone.
     */
    var newTimeZone: TimeZone = TimeZone.getDefault()

    /**
     * The base context is wrapped by LocaleHelper before anything else is attached. This way every
     * resource this activity loads, including the strings set in onCreate, resolves in the stored
     * app language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be in place before any of the findViewById calls that follow.
        replaceContentLayout(R.layout.activity_main)
        // The manufacturer auto-start screen and the language popup both run only once, guarded by
        // flags in SettingsStore.
        getAutoStartPermission()
        showSelectLanguage()
        val locale = Locale.getDefault()
        LogUtil.loge("locale: " + locale.language)
        // Tints and backgrounds are applied first, so the views filled in below already carry the
        // theme colours.
        themeSettings()
        // Prayer alarms are rescheduled every time the activity is created, including each
        // reloadScreen restart.
        AzanUtils.setAlarms(this@MainActivity)
        setWidgetUpdateAlarm()
        setClickListeners()
        showAzkar()
        // Zero placeholders stay visible until onResume calls loadHomeData, which it does only
        // when a location name has been saved.
        loadDefaultValues()
        // This draws the bells from stored settings even before any location is known.
        showAzanSettings(this@MainActivity)
        checkReleaseNotes()
        // This restores whether the prayer-times panel was left expanded or collapsed.
        checkPrayerTimesExpand()
        showAllowNotificationsIcon()

    }

    /**
     * Runs only on first launch. The flag is cleared before the popup appears, so dismissing the
     * popup without a choice never brings it back. The chosen index is used directly in
     * Utils.languages, so R.array.languages must list languages in the same order.
     */
    private fun showSelectLanguage() {
        if (SettingsStore.isFirstLaunch(this@MainActivity)) {
            SettingsStore.setFirstLaunch(this@MainActivity, false)
            val options: Array<String> = resources.getStringArray(R.array.languages)
            PopupUtil.showSingleChoicePopup(this@MainActivity, getString(R.string.changeLang), options, object : PopupUtil.SingleChoicePopup {
                override fun selection(which: Int) {
                    // The language is saved first, then read back from SettingsStore and applied,
                    // so the app locale always matches what is stored.
                    SettingsStore.setLanguage(this@MainActivity, Utils.getLanguages()[which])
                    Utils.setLanguageForApp(this@MainActivity, SettingsStore.getLanguage(this@MainActivity))
                    // This delayed post on the main thread clears timerStarted 200 ms after the
                    // choice.
                    Handler().postDelayed(SelectLanguageRunnable(this@MainActivity), 200)
                    // The widget alarm is re-armed and the widget redrawn at once, so the
                    // home-screen widget text switches to the new language without waiting for the
                    // next alarm.
                    val intent = Intent(this@MainActivity, MyWidgetReceiver::class.java)
                    val resultPendingIntent = PendingIntent.getBroadcast(this@MainActivity, Constants.widgetCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT)
                    AlarmUtils.setWidgetAlarm(this@MainActivity, 60000L, resultPendingIntent)
                    val widget = ComponentName(this@MainActivity, MyWidgetProvider::class.java)
                    val manager = AppWidgetManager.getInstance(this@MainActivity)
                    val views = RemoteViews(this@MainActivity.packageName, R.layout.prayer_widget)
                    manager.updateAppWidget(widget, MyWidgetProvider.buildUpdate(this@MainActivity, views))
                    // The restart re-runs attachBaseContext, so this screen picks up the newly
                    // stored language.
                    reloadScreen()
                }

            })
        }
    }

    /**
     * This Runnable holds a strong reference to the activity until it runs, which is 200 ms after
     * being posted.
     */
    private class SelectLanguageRunnable(val context: MainActivity) : Runnable {

        override fun run() {
            context.timerStarted = false
        }
    }

    /**
     * Schedules MyWidgetReceiver broadcasts through AlarmUtils with a 60000 ms argument. The fixed
     * request code Constants.widgetCode and FLAG_UPDATE_CURRENT make repeated calls, here and in
     * the language popup, reuse one PendingIntent rather than adding another.
     */
    private fun setWidgetUpdateAlarm() {
        val intent = Intent(this@MainActivity, MyWidgetReceiver::class.java)
        val resultPendingIntent = PendingIntent.getBroadcast(this@MainActivity, Constants.widgetCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        AlarmUtils.setWidgetAlarm(this@MainActivity, 60000L, resultPendingIntent)
    }

    /**
     * Runs once, because the flag is set before anything is tried. For a fixed set of device
     * manufacturers, matched case-insensitively against Build.MANUFACTURER, it points an explicit
     * Intent at that vendor's auto-start settings screen. Any other device leaves the Intent
     * without a component and only logs.
     */
    private fun getAutoStartPermission() {
        if (!SettingsStore.isAutoStart(this@MainActivity)) {
            SettingsStore.setAutoStart(this@MainActivity, true)
            try {
                val intent = Intent()
                val manufacturer: String = Build.MANUFACTURER
                if ("xiaomi".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                } else if ("oppo".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                } else if ("vivo".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                } else if ("oneplus".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"))
                } else if ("Letv".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
                } else if ("Honor".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
                } else if ("huawei".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                } else if ("asus".equals(manufacturer, true)) {
                    intent.setComponent(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
                } else {
                    Log.e("other phone ", "===>")
                }
                // The Intent is started only when the package manager resolves at least one
                // activity for it, so a screen missing on a given firmware is skipped. Any
                // exception is printed and ignored, so onCreate continues.
                val list: List<ResolveInfo> = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.size > 0) {
                    startActivity(intent)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Re-applies the stored expand state on each creation. The showLess listener keeps this state
     * in sync as the user toggles it.
     */
    private fun checkPrayerTimesExpand() {
        if (SettingsStore.isPrayerTimesExpand(this@MainActivity)) {
            expandPrayerTimes()
        } else {
            collapsePrayerTimes()
        }
    }

    /**
     * Icons are tinted and block backgrounds, round button backgrounds and the progress drawable
     * are fetched from Utils, so all of them follow the selected theme or night mode.
     */
    private fun themeSettings() {
        Utils.setTintColor(this@MainActivity, findViewById(R.id.menu))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.nightMode))

        Utils.setTintColor(this@MainActivity, findViewById(R.id.azkarImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.quranImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.qiblaImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.calendarImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.websiteImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.mosquesImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.shareImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.rateUsImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.aboutImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.contactImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.settingsImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.helpImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.audioImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.hadithImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.tafsirImg))
        Utils.setTintColor(this@MainActivity, findViewById(R.id.dreamsImg))


        // Every home block gets its own drawable from a separate Utils call rather than one shared
        // instance.
        findViewById<ExpandableHeightGridView>(R.id.grid).setBackground(Utils.getHomeBlockDrawable(this@MainActivity))
        findViewById<LinearLayout>(R.id.home_parent).setBackground(Utils.getHomeBlockDrawable(this@MainActivity))
        findViewById<LinearLayout>(R.id.releaseNotesBox).setBackground(Utils.getHomeBlockDrawable(this@MainActivity))
        findViewById<LinearLayout>(R.id.buttons).setBackground(Utils.getHomeBlockDrawable(this@MainActivity))
        findViewById<TextView>(R.id.showLess).setBackground(Utils.getCircularButton(this@MainActivity))
        // The countdown progress bar gets its drawable here; showUpcomingData and each tick later
        // set its max and progress.
        findViewById<ProgressBar>(R.id.home_prayerProgress).setProgressDrawable(Utils.getRoundProgress(this@MainActivity))

        // Each shortcut circle gets a round themed background; the matching click handlers are
        // attached in setClickListeners.
        findViewById<RelativeLayout>(R.id.azkarCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.quranCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.audioCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.hadithCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.tafsirCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.dreamsCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.qiblaCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.calendarCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.websiteCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.mosquesCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.shareCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.rateUsCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.aboutCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.contactCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.settingsCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
        findViewById<RelativeLayout>(R.id.helpCircle).setBackground(Utils.getHomeButtonRound(this@MainActivity))
    }

    /**
     * Both the bottom panel and testView are hidden, and the button label switches to "show more".
     * The showLess listener decides which way to toggle from whether home_bottomPanel is shown.
     */
    private fun collapsePrayerTimes() {
        findViewById<LinearLayout>(R.id.home_bottomPanel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
        findViewById<TextView>(R.id.showLess).text = resources.getString(R.string.showMore)
    }

    /**
     * The reverse of collapsePrayerTimes: both panels become visible and the label reads "show
     * less".
     */
    private fun expandPrayerTimes() {
        findViewById<LinearLayout>(R.id.home_bottomPanel).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.showLess).text = resources.getString(R.string.showLess)
    }

    /**
     * Does nothing when Constants.showReleaseNotes is off. A stored version of "0" marks the notes
     * dismissed. A stored version different from the running one re-enables them, so the notes
     * appear once after each version change. A matching version keeps the saved dismissed flag.
     * For example, stored "41" and current "42" clear the flag, the box shows, and "42" is then
     * stored.
     */
    private fun checkReleaseNotes() {
        if (!Constants.showReleaseNotes) return
        val versionCode: String = Utils.getVersionCode(this@MainActivity)
        if (SettingsStore.getReleaseNotesVersion(this@MainActivity).equals("0")) {
            SettingsStore.setReleaseNotesDismissed(this@MainActivity, true)
        } else if (!SettingsStore.getReleaseNotesVersion(this@MainActivity).equals(versionCode)) {
            SettingsStore.setReleaseNotesDismissed(this@MainActivity, false)
        }
        showReleaseNotes(versionCode)
    }

    /**
     * The box is hidden when the notes were dismissed or the release_notes string is empty.
     * Otherwise the title gets the localized version text and a close handler that saves the
     * dismissal.
     */
    private fun showReleaseNotes(versionCode: String) {
        if (SettingsStore.isReleaseNotesDismissed(this@MainActivity)) {
            findViewById<LinearLayout>(R.id.releaseNotesBox).visibility = View.GONE
        } else {
            val notes = resources.getString(R.string.release_notes)
            if (notes.isEmpty()) {
                findViewById<LinearLayout>(R.id.releaseNotesBox).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.releaseNotesBox).visibility = View.VISIBLE

                findViewById<TextView>(R.id.releaseNotesTitle).text = resources.getString(R.string.release_notes_title) + " " + Utils.getLocaleString(this@MainActivity, versionCode)
                findViewById<LinearLayout>(R.id.closeReleaseNotes).setOnClickListener {
                    Utils.clickEffect(findViewById<LinearLayout>(R.id.closeReleaseNotes))
                    // The dismissal is saved before hiding, so the box stays hidden on later
                    // launches with the same version.
                    SettingsStore.setReleaseNotesDismissed(this@MainActivity, true)
                    findViewById<LinearLayout>(R.id.releaseNotesBox).visibility = View.GONE
                }
            }
        }
        // The current version is always recorded, even when nothing was shown, so
        // checkReleaseNotes can detect the next version change.
        SettingsStore.setReleaseNotesVersion(this@MainActivity, versionCode)
    }

    /**
     * Fills the countdown and the six time labels with zero placeholders in the current locale's
     * digits, so the screen has text before any calculation.
     */
    private fun loadDefaultValues() {
        findViewById<TextView>(R.id.home_timer).text = Utils.getLocaleString(this@MainActivity, "00:00:00")
        findViewById<TextView>(R.id.home_fajrTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
        findViewById<TextView>(R.id.home_dhuhrTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
        findViewById<TextView>(R.id.home_asrTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
        findViewById<TextView>(R.id.home_magribTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
        findViewById<TextView>(R.id.home_ishaTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
        findViewById<TextView>(R.id.home_sunriseTime).text = Utils.getLocaleString(this@MainActivity, "00:00")
    }

    /**
     * The main category names are read from the database and the helper is closed before the
     * adapter is built, so the adapter only holds the returned list. A tap passes the position
     * together with that row's id and name to AzkarDetail.
     */
    private fun showAzkar() {
        val adb = AzkarDbHelper(this@MainActivity)
        val names = adb.categoryNamesMain
        adb.close()
        val adapter = AzkarMainAdapter(this@MainActivity, names)
        findViewById<ExpandableHeightGridView>(R.id.grid).adapter = adapter
        // isExpanded is switched on for the grid right after it receives its adapter.
        findViewById<ExpandableHeightGridView>(R.id.grid).isExpanded = true
        findViewById<ExpandableHeightGridView>(R.id.grid).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(applicationContext, AzkarDetail::class.java)
            intent.putExtra(Constants.catIndex, position)
            intent.putExtra(Constants.catId, names[position].id)
            intent.putExtra(Constants.catName, names[position].name)
            startActivity(intent)
        }
    }


    /**
     * Wires every button on the home screen. Screen shortcuts start activities, theme buttons
     * restart the screen, the arrows move dayOffset, and the bell icons flip stored per-prayer
     * settings and redraw.
     */
    private fun setClickListeners() {

        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.menu))
            drawerToggle()
        }

        // Auto night mode is switched off first, so showAzanTimes cannot switch night mode back
        // on. The stored flag is then flipped, a toast confirms the new state, and the screen
        // restarts to apply it.
        findViewById<ImageView>(R.id.nightMode).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.nightMode))
            SettingsStore.setAutoNightMode(this@MainActivity, false)
            SettingsStore.setNightMode(this@MainActivity, !SettingsStore.isNightMode(this@MainActivity))
            if (SettingsStore.isNightMode(this@MainActivity)) {
                showShortToast(resources.getString(R.string.night_mode_on))
            } else {
                showShortToast(resources.getString(R.string.night_mode_off))
            }
            reloadScreen()
        }

        // When night mode is on, a tap only leaves night mode and keeps the theme. Otherwise the
        // theme index moves forward and wraps to 0 past the last entry. For example, with 5
        // themes, position 4 becomes 5, which is greater than 4, so it resets to 0.
        findViewById<ImageView>(R.id.themes).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.themes))
            SettingsStore.setAutoNightMode(this@MainActivity, false)
            if (SettingsStore.isNightMode(this@MainActivity)) {
                SettingsStore.setNightMode(this@MainActivity, false)
            } else {
                var newPos = SettingsStore.getSelectedThemePosition(this@MainActivity) + 1
                if (newPos <= Utils.getThemes().size - 1) {
                } else {
                    newPos = 0
                }
                SettingsStore.setSelectedThemePosition(this@MainActivity, newPos)
            }
            reloadScreen()
        }

        // The direction comes from whether the bottom panel is currently shown, and the new state
        // is saved before the views change.
        findViewById<TextView>(R.id.showLess).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.home_bottomPanel).isShown) {
                LogUtil.loge("showMore")
                SettingsStore.setPrayerTimesExpand(this@MainActivity, false)
                collapsePrayerTimes()

            } else {
                LogUtil.loge("showLess")
                SettingsStore.setPrayerTimesExpand(this@MainActivity, true)
                expandPrayerTimes()
            }
        }


        // Each shortcut plays the click effect and then opens its feature screen.
        findViewById<LinearLayout>(R.id.settings).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.settings))
            val intent = Intent(applicationContext, Settings::class.java)
            startActivity(intent)
        }


        findViewById<LinearLayout>(R.id.quran).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.quran))
            val intent = Intent(applicationContext, QuranHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.qibla).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.qibla))
            val intent = Intent(applicationContext, QiblaHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.azkar).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.azkar))
            val intent = Intent(applicationContext, AzkarHome::class.java)
            startActivity(intent)
        }

        // The website and contact shortcuts open the in-app browser, passing the address from
        // Constants in the "url" extra.
        findViewById<LinearLayout>(R.id.website).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.website))
            val intent = Intent(this@MainActivity, MBrowser::class.java)
            intent.putExtra("url", Constants.website)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.contact).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.contact))
            val intent = Intent(this@MainActivity, MBrowser::class.java)
            intent.putExtra("url", Constants.contactUs)
            startActivity(intent)
        }

        // Share passes an empty first argument and the store link; rate-us opens the same link in
        // a browser.
        findViewById<LinearLayout>(R.id.share).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.share))
            Utils.shareText(this@MainActivity, "", Constants.storeLink)
        }

        findViewById<LinearLayout>(R.id.rateUs).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.rateUs))
            Utils.openUrlInBrowser(this@MainActivity, Constants.storeLink)
        }

        findViewById<LinearLayout>(R.id.mosques).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.mosques))
            val intent = Intent(this@MainActivity, MosquesHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.about).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.about))
            val intent = Intent(this@MainActivity, AboutUs::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.help).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.help))
            val intent = Intent(this@MainActivity, HelpHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.calendar).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.calendar))
            val intent = Intent(this@MainActivity, CalendarHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.audio).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.audio))
            val intent = Intent(this@MainActivity, AudioHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.hadith).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.hadith))
            val intent = Intent(this@MainActivity, HadithHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.tafsir).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.tafsir))
            val intent = Intent(this@MainActivity, TafsirHome::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.dreams).setOnClickListener {
            Utils.clickEffect(findViewById<LinearLayout>(R.id.dreams))
            val intent = Intent(this@MainActivity, DreamsHome::class.java)
            startActivity(intent)
        }
        // Moves one day back. The shown date is today plus dayOffset. The month is passed plus
        // one because Calendar months start at 0. For example, offset -1 on March 1 gives February
        // 28 or 29, passed as month 2. The Hijri label uses the same offset.
        findViewById<ImageView>(R.id.home_moveLeft).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.home_moveLeft))
            dayOffset -= 1
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, dayOffset)
            showAzanTimes(applicationContext, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
            val date = MyTimeUtils.getHijriDateNextPre(this@MainActivity, dayOffset)
            findViewById<TextView>(R.id.home_date).text = Utils.getLocaleString(this@MainActivity, date)
        }
        // Same as the left arrow but one day forward, so repeated taps keep adding to
        // dayOffset with no upper limit.
        findViewById<ImageView>(R.id.home_moveRight).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.home_moveRight))
            dayOffset += 1
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, dayOffset)
            showAzanTimes(applicationContext, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
            val date = MyTimeUtils.getHijriDateNextPre(this@MainActivity, dayOffset)
            findViewById<TextView>(R.id.home_date).text = Utils.getLocaleString(this@MainActivity, date)
        }

        // Flips the stored flag. showAllowNotificationsIcon then redraws the icon and also
        // reschedules the alarms.
        findViewById<ImageView>(R.id.allowNotifications).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.allowNotifications))
            SettingsStore.setAllowNotifications(this@MainActivity, !SettingsStore.isAllowNotifications(this@MainActivity))
            showAllowNotificationsIcon()
        }

        // Jumps back to today. It resets the offset and redraws both the times and the Hijri date
        // through showDate, which reads the offset that was just cleared.
        findViewById<ImageView>(R.id.home_refresh).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.home_refresh))
            dayOffset = 0
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, dayOffset)
            showAzanTimes(applicationContext, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
            showDate(applicationContext)
        }


        // Each prayer row has three bells. Bell 1 flips the main alert flag, bell 2 flips the azan
        // integer between 0 and 1, and bell 3 flips the second alert flag. Every tap saves the
        // change and redraws all eighteen bells with showAzanSettings.
        findViewById<ImageView>(R.id.home_fajr1).setOnClickListener {
            SettingsStore.setAllowFajrAlert(applicationContext, !SettingsStore.isAllowFajrAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_fajr2).setOnClickListener {
            // A stored 1 becomes 0; any other stored value, 0 or otherwise, becomes 1.
            if (SettingsStore.getFajrAzan(applicationContext) == 1) {
                SettingsStore.setFajrAzan(applicationContext, 0)
            } else {
                SettingsStore.setFajrAzan(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_fajr3).setOnClickListener {
            SettingsStore.setAllowFajrAlert2(applicationContext, !SettingsStore.isAllowFajrAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_sunrise1).setOnClickListener {
            SettingsStore.setAllowSunriseAlert(applicationContext, !SettingsStore.isAllowSunriseAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        // Sunrise uses its own integer setting, getSunrise, with the same 1-to-0, else-1 rule.
        findViewById<ImageView>(R.id.home_sunrise2).setOnClickListener {
            if (SettingsStore.getSunrise(applicationContext) == 1) {
                SettingsStore.setSunrise(applicationContext, 0)
            } else {
                SettingsStore.setSunrise(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_sunrise3).setOnClickListener {
            SettingsStore.setAllowSunriseAlert2(applicationContext, !SettingsStore.isAllowSunriseAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_dhuhr1).setOnClickListener {
            SettingsStore.setAllowDhurAlert(applicationContext, !SettingsStore.isAllowDhurAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_dhuhr2).setOnClickListener {
            if (SettingsStore.getDhurAzan(applicationContext) == 1) {
                SettingsStore.setDhurAzan(applicationContext, 0)
            } else {
                SettingsStore.setDhurAzan(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_dhuhr3).setOnClickListener {
            SettingsStore.setAllowDhurAlert2(applicationContext, !SettingsStore.isAllowDhurAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_asr1).setOnClickListener {
            SettingsStore.setAllowAsrAlert(applicationContext, !SettingsStore.isAllowAsrAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_asr2).setOnClickListener {
            if (SettingsStore.getAsrAzan(applicationContext) == 1) {
                SettingsStore.setAsrAzan(applicationContext, 0)
            } else {
                SettingsStore.setAsrAzan(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_asr3).setOnClickListener {
            SettingsStore.setAllowAsrAlert2(applicationContext, !SettingsStore.isAllowAsrAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_magrib1).setOnClickListener {
            SettingsStore.setAllowMagribAlert(applicationContext, !SettingsStore.isAllowMagribAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_magrib2).setOnClickListener {
            if (SettingsStore.getMagribAzan(applicationContext) == 1) {
                SettingsStore.setMagribAzan(applicationContext, 0)
            } else {
                SettingsStore.setMagribAzan(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_magrib3).setOnClickListener {
            SettingsStore.setAllowMagribAlert2(applicationContext, !SettingsStore.isAllowMagribAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_isha1).setOnClickListener {
            SettingsStore.setAllowIshaAlert(applicationContext, !SettingsStore.isAllowIshaAlert(applicationContext))
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_isha2).setOnClickListener {
            if (SettingsStore.getIshaAzan(applicationContext) == 1) {
                SettingsStore.setIshaAzan(applicationContext, 0)
            } else {
                SettingsStore.setIshaAzan(applicationContext, 1)

            }
            showAzanSettings(applicationContext)
        }
        findViewById<ImageView>(R.id.home_isha3).setOnClickListener {
            SettingsStore.setAllowIshaAlert2(applicationContext, !SettingsStore.isAllowIshaAlert2(applicationContext))
            showAzanSettings(applicationContext)
        }
    }

    /**
     * The muted or unmuted icon is chosen from the stored flag and tinted, then all alarms are
     * rescheduled. It is called from onCreate, onResume and the toggle, so the alarms follow the
     * flag each time.
     */
    private fun showAllowNotificationsIcon() {
        if (SettingsStore.isAllowNotifications(this@MainActivity)) {
            findViewById<ImageView>(R.id.allowNotifications).setImageResource(R.drawable.unmuted)
        } else {
            findViewById<ImageView>(R.id.allowNotifications).setImageResource(R.drawable.muted)
        }

        Utils.setIconColor(this@MainActivity, findViewById(R.id.allowNotifications))
        AzanUtils.setAlarms(this@MainActivity)
    }


    /**
     * Registers for the "Azan" action, which onPause unregisters. The flags are set before the
     * first tick, because countDownTimerNew returns when resumeTimer is false. The run block just
     * calls it once with the current time.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(AzanNotification, IntentFilter("Azan"))
        foreground = true
        resumeTimer = true
        run {
            countDownTimerNew(Calendar.getInstance())
        }
        // In right-to-left layouts the arrow images are swapped between the two buttons; the click
        // handlers stay the same, with home_moveLeft still going back a day.
        if (Utils.isRTL(this@MainActivity)) {
            findViewById<ImageView>(R.id.home_moveLeft).setImageResource(R.drawable.right_arrow)
            findViewById<ImageView>(R.id.home_moveRight).setImageResource(R.drawable.left_arrow)
        } else {
            findViewById<ImageView>(R.id.home_moveLeft).setImageResource(R.drawable.left_arrow)
            findViewById<ImageView>(R.id.home_moveRight).setImageResource(R.drawable.right_arrow)
        }
        // When auto-location is on, each resume checks permission and, if it is granted, starts a
        // GPS fix.
        if (SettingsStore.isAutoLocation(this@MainActivity)) {
            checkLocationPermission()
        }

        // Real data replaces the placeholders only once a location name has been stored, for
        // example by AddressTask.
        if (SettingsStore.getCurrentLocation(this@MainActivity).isNotEmpty()) {
            loadHomeData(this@MainActivity)
        }

        Utils.setIconColor(this@MainActivity, findViewById(R.id.home_moveLeft))
        Utils.setIconColor(this@MainActivity, findViewById(R.id.home_moveRight))
        Utils.setIconColor(this@MainActivity, findViewById(R.id.home_refresh))
        showAllowNotificationsIcon()
    }


    /**
     * Location permission is requested only if the user has not declined it before, going by the
     * stored flag; after a decline it just logs. When permission is already granted, GPS starts
     * directly.
     */
    private fun checkLocationPermission() {
        val permissionCheck = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!SettingsStore.isLocationPermissionDeclined(this@MainActivity)) {
                ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        100)
            } else {
                LogUtil.loge("permission declined")
            }
        } else {
            getCurrentLocation()
        }
    }

    /**
     * Only the first result is checked and requestCode is ignored. A grant starts GPS and clears
     * the declined flag. A denial or an empty result, as when the dialog is cancelled, sets the
     * flag, so later resumes stop asking.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation()
            SettingsStore.setLocationPermissionDeclined(this@MainActivity, false)
        } else {
            SettingsStore.setLocationPermissionDeclined(this@MainActivity, true)
        }
    }


    /**
     * When GPS is off, an alert is shown. Otherwise a GPS fix is requested, and the callback stops
     * GPS on the first location it receives.
     */
    private fun getCurrentLocation() {
        val activity = this@MainActivity
        if (!LocationUtil.isGpsOn(this@MainActivity)) {
            val title = resources.getString(R.string.gpsTitle)
            val msg = resources.getString(R.string.gpsMsg)
            LocationUtil.showGpsDisabledAlert(this@MainActivity, title, msg)
        } else {

            LocationUtil.startGpsService(this@MainActivity, object : MyGpsResult {
                override fun gpsLocation(location: Location) {
                    LogUtil.loge("location")
                    LocationUtil.stopGps()
                    // Until an address has been found, the fix is stored as "lat,lon,0". For
                    // example, 21.42 and 39.82 become "21.42,39.82,0". The coordinates are then
                    // handed as strings to AddressTask, alarms are rescheduled and the home data
                    // is redrawn.
                    if (!locFound) {
                        val latitude: Double = location.latitude
                        val longitude: Double = location.longitude
                        SettingsStore.setCurrentLocationCoordinates(activity, latitude.toString() + "," + longitude.toString()+",0")
                        AddressTask(activity).execute(latitude.toString(), longitude.toString())
                        AzanUtils.setAlarms(activity)
                        loadHomeData(activity)
                    }
                }
            })
        }
    }


    /**
     * Resets the offset to today and shows the saved location name. It then builds the GMT label
     * and fills the countdown, Hijri date, times and bells in that order.
     */
    private fun loadHomeData(context: Context) {
        dayOffset = 0

        if (SettingsStore.getCurrentLocation(context).isNotEmpty()) {
            findViewById<TextView>(R.id.home_location).text = SettingsStore.getCurrentLocation(context)
        }

        // Without a stored zone, the device's offset in force now is used, daylight saving
        // included, in hours: 11 for Sydney in December, 5.5 for +5:30.
        var tzOffset = SettingsStore.getTimeZone(this@MainActivity)
        if (tzOffset.isEmpty()) {
            tzOffset = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0).toString().removeSuffix(".0")
        }
        tzOffset = Utils.getEnglishString(tzOffset.replace(",", "."))
        if (tzOffset.toDouble() >= 0) {
            findViewById<TextView>(R.id.home_timezone).text = "GMT+" + tzOffset
        } else {
            findViewById<TextView>(R.id.home_timezone).text = "GMT" + tzOffset
        }


        // The countdown and highlight are drawn for today, before showAzanTimes; showAzanTimes may
        // restart the screen when auto night mode turns on.
        showUpcomingData(context)
        showDate(context)
        val c = Calendar.getInstance()
        showAzanTimes(context, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])

        showAzanSettings(context)
    }

    /**
     * Reads the three settings for each of the six rows, then draws a filled bell for "on" and an
     * outline bell for "off".
     */
    private fun showAzanSettings(context: Context) {

        val fajrAlertOn: Boolean = SettingsStore.isAllowFajrAlert(context)
        val fajrAzanOn: Int = SettingsStore.getFajrAzan(context)
        val fajrPreAlertOn: Boolean = SettingsStore.isAllowFajrAlert2(context)

        val sunriseAlertOn: Boolean = SettingsStore.isAllowSunriseAlert(context)
        val sunriseAzanOn: Int = SettingsStore.getSunrise(context)
        val sunrisePreAlertOn: Boolean = SettingsStore.isAllowSunriseAlert2(context)

        val dhurAlertOn: Boolean = SettingsStore.isAllowDhurAlert(context)
        val dhurAzanOn: Int = SettingsStore.getDhurAzan(context)
        val dhurPreAlertOn: Boolean = SettingsStore.isAllowDhurAlert2(context)

        val asrAlertOn: Boolean = SettingsStore.isAllowAsrAlert(context)
        val asrAzanOn: Int = SettingsStore.getAsrAzan(context)
        val asrPreAlertOn: Boolean = SettingsStore.isAllowAsrAlert2(context)

        val magribAlertOn: Boolean = SettingsStore.isAllowMagribAlert(context)
        val magribAzanOn: Int = SettingsStore.getMagribAzan(context)
        val magribPreAlertOn: Boolean = SettingsStore.isAllowMagribAlert2(context)

        val ishaAlertOn: Boolean = SettingsStore.isAllowIshaAlert(context)
        val ishaAzanOn: Int = SettingsStore.getIshaAzan(context)
        val ishaPreAlertOn: Boolean = SettingsStore.isAllowIshaAlert2(context)


        if (fajrAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_fajr1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_fajr1))
        }
        if (sunriseAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_sunrise1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_sunrise1))
        }
        if (dhurAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_dhuhr1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_dhuhr1))
        }
        if (asrAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_asr1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_asr1))
        }
        if (magribAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_magrib1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_magrib1))
        }
        if (ishaAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_isha1))
        } else {
            showOff(findViewById<ImageView>(R.id.home_isha1))
        }

        // The azan setting is an integer. Only 1 draws "on" and only 0 draws "off"; any other
        // value leaves the icon as it already was.
        if (fajrAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_fajr2))
        } else if(fajrAzanOn == 0) {
            showOff(findViewById<ImageView>(R.id.home_fajr2))
        }
        if (sunriseAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_sunrise2))
        } else if(sunriseAzanOn == 0){
            showOff(findViewById<ImageView>(R.id.home_sunrise2))
        }
        if (dhurAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_dhuhr2))
        }  else if(dhurAzanOn == 0){
            showOff(findViewById<ImageView>(R.id.home_dhuhr2))
        }
        if (asrAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_asr2))
        }  else if(asrAzanOn == 0){
            showOff(findViewById<ImageView>(R.id.home_asr2))
        }
        if (magribAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_magrib2))
        }  else if(magribAzanOn == 0){
            showOff(findViewById<ImageView>(R.id.home_magrib2))
        }
        if (ishaAzanOn == 1) {
            showOn(findViewById<ImageView>(R.id.home_isha2))
        }  else if(ishaAzanOn == 0){
            showOff(findViewById<ImageView>(R.id.home_isha2))
        }

        if (fajrPreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_fajr3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_fajr3))
        }
        if (sunrisePreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_sunrise3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_sunrise3))
        }
        if (dhurPreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_dhuhr3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_dhuhr3))
        }
        if (asrPreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_asr3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_asr3))
        }
        if (magribPreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_magrib3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_magrib3))
        }
        if (ishaPreAlertOn) {
            showOn(findViewById<ImageView>(R.id.home_isha3))
        } else {
            showOff(findViewById<ImageView>(R.id.home_isha3))
        }
    }

    /**
     * Filled bell, tinted with the themed icon colour.
     */
    private fun showOn(imageView: ImageView){
        imageView.setImageResource(R.drawable.bell_fill)
        Utils.setIconColor(this@MainActivity, imageView)
    }

    /**
     * Outline bell, tinted the same way as showOn.
     */
    private fun showOff(imageView: ImageView){
        imageView.setImageResource(R.drawable.bell)
        Utils.setIconColor(this@MainActivity, imageView)
    }



    /**
     * Computes the six times for the given date, with the month starting at 1, using the stored
     * coordinates, calculation method, juristic method, high-latitude rule and time format. The
     * results are written to the labels using the locale's digits.
     */
    private fun showAzanTimes(context: Context, targetYear: Int, targetMonth: Int, targetDay: Int) {
        val latitude: Double = SettingsStore.getCurrentLocationLatitude(context)
        val longitude: Double = SettingsStore.getCurrentLocationLongitude(context)
        val method = SettingsStore.getCalculationMethod(context)
        val juristic = SettingsStore.getJuristicMethod(context)
        val highLats = SettingsStore.getHighLats(context)
        val format = SettingsStore.getFormat(context)

        val localAzanModel: AzanModel = AzanUtils.getAzanTimes(context, method, latitude, longitude, juristic, highLats, targetYear, targetMonth, targetDay, format)

        findViewById<TextView>(R.id.home_fajrTime).text = Utils.getLocaleString(context, localAzanModel.fajrTime)
        findViewById<TextView>(R.id.home_sunriseTime).text = Utils.getLocaleString(context, localAzanModel.sunriseTime)
        findViewById<TextView>(R.id.home_dhuhrTime).text = Utils.getLocaleString(context, localAzanModel.dhurTime)
        findViewById<TextView>(R.id.home_asrTime).text = Utils.getLocaleString(context, localAzanModel.asrTime)
        findViewById<TextView>(R.id.home_magribTime).text = Utils.getLocaleString(context, localAzanModel.magribTime)
        findViewById<TextView>(R.id.home_ishaTime).text = Utils.getLocaleString(context, localAzanModel.ishaTime)

        // The Dhuhr label reads Jumaa when the displayed day, today plus dayOffset, is a
        // Friday.
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, dayOffset)
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            findViewById<TextView>(R.id.dhur).text = resources.getString(R.string.jumaa)
        } else {
            findViewById<TextView>(R.id.dhur).text = resources.getString(R.string.Dhuhr)
        }


        // With auto night mode on and night mode off, today's date is joined with the computed
        // sunrise and sunset text and parsed with Constants.time_format. If the current time is
        // not strictly between the two, night mode is switched on and the screen restarts. This
        // block only ever switches night mode on.
        if (SettingsStore.isAutoNightMode(this@MainActivity)) {
            if (!SettingsStore.isNightMode(this@MainActivity)) {
                val sunriseStr: String = MyTimeUtils.getSdf(Constants.date_format).format(Date()) + " " + localAzanModel.sunriseTime
                val sunsetStr: String = MyTimeUtils.getSdf(Constants.date_format).format(Date()) + " " + localAzanModel.sunsetTime
                val sunriseDate: Date? = MyTimeUtils.getSdf(Constants.time_format).parse(sunriseStr)
                val sunsetDate: Date? = MyTimeUtils.getSdf(Constants.time_format).parse(sunsetStr)
                if (sunriseDate != null && sunsetDate != null) {
                    if (sunriseDate.time < System.currentTimeMillis() && System.currentTimeMillis() < sunsetDate.time) {
                    } else {
                        SettingsStore.setNightMode(this@MainActivity, true)
                        reloadScreen()
                    }
                }
            }
        }

    }

    /**
     * The Hijri date is built for today plus dayOffset and shown using the locale's digits.
     */
    private fun showDate(context: Context) {
        val date: String = MyTimeUtils.getHijriDate(context, dayOffset)
        findViewById<TextView>(R.id.home_date).text = Utils.getLocaleString(context, date)
    }


    /**
     * Calculates today's times, used for the highlight, and the upcoming prayer. The progress bar
     * max is the total minutes of the current interval, and its progress is the minutes already
     * passed. For example, a total of 10800000 ms gives 180, and 2700000 ms remaining gives 45, so
     * the progress is 135.
     */
    private fun showUpcomingData(context: Context) {
        val latitude: Double = SettingsStore.getCurrentLocationLatitude(context)
        val longitude: Double = SettingsStore.getCurrentLocationLongitude(context)
        val method = SettingsStore.getCalculationMethod(context)
        val juristic = SettingsStore.getJuristicMethod(context)
        val highLats = SettingsStore.getHighLats(context)
        val format = SettingsStore.getFormat(context)

        val c = Calendar.getInstance()
        val localAzanModel: AzanModel = AzanUtils.getAzanTimes(context, method, latitude, longitude, juristic, highLats, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], format)
        val upcomingAzanModel: UpcomingAzanModel = AzanUtils.getUpcomingAzan(context, method, latitude, longitude, juristic, highLats, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], format)
        setNextPrayerName(upcomingAzanModel)

        val min = (upcomingAzanModel.totalMillis/(1000 * 60)).toInt()
        val diff = min - (upcomingAzanModel.remainingMillis / (1000 * 60)).toInt()
        findViewById<ProgressBar>(R.id.home_prayerProgress).max = min
        findViewById<ProgressBar>(R.id.home_prayerProgress).progress = diff

        // Hours, minutes and seconds are joined as the model supplies them; the countdown tick
        // later compares this text with the localized "00:00:00".
        findViewById<TextView>(R.id.home_timer).text = "" + upcomingAzanModel.hoursLeft + ":" + upcomingAzanModel.minutesLeft + ":" + upcomingAzanModel.secondsLeft
        showCurrentPrayerHighlighted(localAzanModel, upcomingAzanModel)
    }

    /**
     * The upcoming prayer's name is shown exactly as the model holds it.
     */
    private fun setNextPrayerName(upcomingAzanModel: UpcomingAzanModel) {
        findViewById<TextView>(R.id.home_nextPrayer).text = upcomingAzanModel.prayer
    }


    /**
     * All twelve highlight lines are hidden first, so exactly one pair at most is visible. Model
     * numbers 3 to 6 map to the Dhuhr, Asr, Maghrib and Isha pairs, and number 1 also maps to the
     * Isha pair. Any other number leaves everything hidden.
     */
    private fun showCurrentPrayerHighlighted(azanModel: AzanModel, upcomingAzanModel: UpcomingAzanModel) {
        findViewById<View>(R.id.home_fajrLine1).visibility = View.GONE
        findViewById<View>(R.id.home_fajrLine2).visibility = View.GONE

        findViewById<View>(R.id.home_sunLine1).visibility = View.GONE
        findViewById<View>(R.id.home_sunLine2).visibility = View.GONE

        findViewById<View>(R.id.home_dhurLine1).visibility = View.GONE
        findViewById<View>(R.id.home_dhurLine2).visibility = View.GONE

        findViewById<View>(R.id.home_asrLine1).visibility = View.GONE
        findViewById<View>(R.id.home_asrLine2).visibility = View.GONE

        findViewById<View>(R.id.home_magribLine1).visibility = View.GONE
        findViewById<View>(R.id.home_magribLine2).visibility = View.GONE

        findViewById<View>(R.id.home_ishaLine1).visibility = View.GONE
        findViewById<View>(R.id.home_ishaLine2).visibility = View.GONE

        if (upcomingAzanModel.number == 1) {
            findViewById<View>(R.id.home_ishaLine1).visibility = View.VISIBLE
            findViewById<View>(R.id.home_ishaLine2).visibility = View.VISIBLE
        } else if (upcomingAzanModel.number == 2) {
            val sunriseStr: String = MyTimeUtils.getSdf(Constants.date_format).format(Date()) + " " + azanModel.sunriseTime
            val sunriseDate: Date? = MyTimeUtils.getSdf(Constants.time_format).parse(sunriseStr)
            if (sunriseDate != null) {
                val diff: Long = sunriseDate.time - System.currentTimeMillis()
                if (diff > 0) {
                    findViewById<View>(R.id.home_fajrLine1).visibility = View.VISIBLE
                    findViewById<View>(R.id.home_fajrLine2).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.home_sunLine1).visibility = View.VISIBLE
                    findViewById<View>(R.id.home_sunLine2).visibility = View.VISIBLE
                }
            }
        } else if (upcomingAzanModel.number == 3) {
            findViewById<View>(R.id.home_dhurLine1).visibility = View.VISIBLE
            findViewById<View>(R.id.home_dhurLine2).visibility = View.VISIBLE
        } else if (upcomingAzanModel.number == 4) {
            findViewById<View>(R.id.home_asrLine1).visibility = View.VISIBLE
            findViewById<View>(R.id.home_asrLine2).visibility = View.VISIBLE
        } else if (upcomingAzanModel.number == 5) {
            findViewById<View>(R.id.home_magribLine1).visibility = View.VISIBLE
            findViewById<View>(R.id.home_magribLine2).visibility = View.VISIBLE
        } else if (upcomingAzanModel.number == 6) {
            findViewById<View>(R.id.home_ishaLine1).visibility = View.VISIBLE
            findViewById<View>(R.id.home_ishaLine2).visibility = View.VISIBLE
        }
    }


    /**
     * Finishes this instance and starts a fresh one, so onCreate runs again. That re-applies
     * theme, night mode and locale, and captures the current zone in oldTimeZone.
     */
    private fun reloadScreen() {
        finish()
        startActivity(Intent(this@MainActivity, MainActivity::class.java))
    }


    /**
     * One countdown tick. It stops when the screen is paused and restarts when the default time
     * zone id has changed. Otherwise it recomputes the upcoming prayer for the given calendar
     * date, today's on every tick, and updates the name, timer text and progress bar.
     */
    private fun countDownTimerNew(calendar: Calendar) {
        LogUtil.loge("tick")
        if (!resumeTimer) {
            return
        }
        newTimeZone = TimeZone.getDefault()
        if (oldTimeZone.id != newTimeZone.id) {
            reloadScreen()
            return
        }

        val latitude: Double = SettingsStore.getCurrentLocationLatitude(applicationContext)
        val longitude: Double = SettingsStore.getCurrentLocationLongitude(applicationContext)
        val method = SettingsStore.getCalculationMethod(applicationContext)
        val juristic = SettingsStore.getJuristicMethod(applicationContext)
        val highLats = SettingsStore.getHighLats(applicationContext)
        val format = SettingsStore.getFormat(applicationContext)

        val upcomingAzanModel: UpcomingAzanModel = AzanUtils.getUpcomingAzan(applicationContext, method, latitude, longitude, juristic, highLats, calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH], format)
        setNextPrayerName(upcomingAzanModel)
        findViewById<TextView>(R.id.home_timer).text = "" + upcomingAzanModel.hoursLeft + ":" + upcomingAzanModel.minutesLeft + ":" + upcomingAzanModel.secondsLeft

        // Same minute arithmetic as showUpcomingData: the max is total minutes and the progress is
        // total minus remaining minutes, both truncated by integer division.
        val min = (upcomingAzanModel.totalMillis/(1000 * 60)).toInt()
        val diff = min - (upcomingAzanModel.remainingMillis / (1000 * 60)).toInt()
        findViewById<ProgressBar>(R.id.home_prayerProgress).max = min
        findViewById<ProgressBar>(R.id.home_prayerProgress).progress = diff


        // When the timer text equals the localized zero string, the prayer time has come. The
        // screen restarts only in the foreground, and no further tick is posted, so the loop ends
        // here.
        if (findViewById<TextView>(R.id.home_timer).text.toString() == Utils.getLocaleString(this@MainActivity, "00:00:00")) {
            if (foreground) {
                reloadScreen()
            }
        } else {
            // Otherwise the same runnable is posted again one second later, which keeps the loop
            // going until resumeTimer is cleared or the zero check fires.
            if (timerRunnable == null) {
                timerRunnable = Runnable { countDownTimerNew(Calendar.getInstance()) }
            }
            if (timerHandler == null) {
                timerHandler = Handler()
            }
            timerHandler!!.postDelayed(timerRunnable!!, 1000)

        }
    }


    /**
     * Clearing both flags makes the next pending tick return and blocks restarts while paused.
     * Unregistering balances the registerReceiver call in onResume; unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    override fun onPause() {
        super.onPause()
        foreground = false
        resumeTimer = false
        unregisterReceiver(AzanNotification)
    }


    /**
     * Listens for the "Azan" action registered in onResume and restarts the screen while it is in
     * the foreground, so the times, countdown and highlight are recalculated.
     */
    private val AzanNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (foreground) {
                reloadScreen()
            }
        }
    }

    /**
     * Takes the latitude and longitude as strings in params[0] and params[1]. It resolves an
     * address and a country code from them, and applies that country's Asr and calculation-method
     * settings before returning the address. A WeakReference lets the activity be collected while
     * the task runs.
     */
    private class AddressTask(context: MainActivity) : AsyncTask<String, String, String>() {
        private val activityReference = WeakReference(context)

        // doInBackground methods runs on a worker thread
        protected override fun doInBackground(vararg params: String): String {
            // Both lookups and both setting updates run in the background thread before anything
            // is shown, so the new calculation settings are stored by the time onPostExecute marks
            // the location found.
            // A collected activity gives the empty address, which onPostExecute ignores.
            val context: Context = activityReference.get()?.applicationContext ?: return ""
            val addressByName: String = LocationUtil.getAddressFromCoordinates(context, params[0].toDouble(), params[1].toDouble())
            val code: String = LocationUtil.getCountryCodeFromCoordinates(context, params[0].toDouble(), params[1].toDouble())
            Utils.setCountryAsrCalculation(context, code)
            Utils.setCountryCalcMethod(context, code)
            return addressByName
        }

        // onPostExecute runs on main thread
        override fun onPostExecute(address: String) {
            // An empty address is ignored, which leaves locFound false. A finished or collected
            // activity is skipped. Otherwise the address is shown, saved as the current location
            // and marked found, which stops further GPS results from reloading.
            super.onPostExecute(address)
            if (address.isNotEmpty()) {
                val activity: MainActivity? = activityReference.get()
                if (activity == null || activity.isFinishing) return
                activity.findViewById<TextView>(R.id.home_location).text = address
                SettingsStore.setCurrentLocation(activity, address)
                activity.locFound = true
            }
        }
    }




}
