/*
 * Runs the tafsir reading screen. The user picks a mazhab, tafsir, surah and ayah from an index
 * database, and the matching tafsir pages appear in a swipeable pager. The four selections live in
 * string fields where an empty string means unset; loadBrowseData fills unset ones with the first
 * available entry (ayah 1) and writes their names into the browse panel. checkTafsirDb either
 * loads pages from the per-tafsir database file in LoadDataAsync, or deletes a stale or empty file
 * and downloads it through DownloadService, with progress reported to a dialog by broadcast.
 * Display settings are saved in SettingsStore and pushed to open pages by refreshScreen, while
 * page navigation and the page grid read the shared tafsirModels list.
 */
package com.valnozo.tafsir

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.Audio.DownloadService
import com.valnozo.Quran.database.QuranDbHelper
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.hadith.adapter.DbListAdapter
import com.valnozo.hadith.adapter.PagesAdapter
import com.valnozo.hadith.model.DbListModel
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.adapter.SearchListAdapter
import com.valnozo.tafsir.adapter.TafsirPagerAdapter
import com.valnozo.tafsir.database.TafsirDb
import com.valnozo.tafsir.database.TafsirDbHelper
import com.valnozo.tafsir.database.TafsirIndexDbHelper
import com.valnozo.tafsir.fragment.TafsirFrag
import com.valnozo.tafsir.model.SearchListModel
import com.valnozo.tafsir.model.TafsirPageModel
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.File
import java.util.Locale

class TafsirHome : BaseActivity() {

    /**
     * Language selector, Constants.ar or Constants.en; it is passed to getTafsirList, set by the
     * two language buttons, and onResume redraws the toggle from it.
     */
    var type: String = Constants.ar
    /**
     * Selected mazhab, tafsir, surah and ayah ids are kept as strings, where empty means unset and
     * loadBrowseData replaces it with a default. They are parsed with toInt wherever they are
     * used, so any set value must be a decimal integer.
     */
    var mazhabId:String = ""
    var tafsirId:String = ""
    var surahId:String = ""
    var ayahId:String = ""
    /**
     * Tracks whether the settings panel is open; toggleTafsirSettings flips it rather than reading
     * view visibility.
     */
    var settingsMenuOpen = false
    /**
     * Pages for the current selection. LoadDataAsync replaces the whole list, and the pager
     * adapter, page grid, reloadData and the moveTo methods read it; a size of zero means nothing
     * is loaded.
     */
    var tafsirModels = ArrayList<TafsirPageModel>()

    var pagesAdapter: PagesAdapter? = null
    /**
     * Created in onCreate and closed in onDestroy; loadBrowseData and the popups dereference it
     * with !!, so they must not run before onCreate sets it.
     */
    var indexDbHandler: TafsirIndexDbHelper? = null
    var quranDbHandler: QuranDbHelper? = null
    /**
     * Replaced by a new helper on every LoadDataAsync run.
     */
    var dbHandler: TafsirDbHelper? = null
    var tafsirPagerAdapter: TafsirPagerAdapter?=null
    /**
     * Fragments keyed by int. This class only reads it: refreshScreen walks every entry and casts
     * each one to TafsirFrag.
     */
    val registeredFragments = SparseArray<Fragment>()

    @SuppressLint("ClickableViewAccessibility")
    public override fun onConfigurationChanged(newConfig: Configuration) {
        // This callback runs only for changes the activity is declared to handle, so the activity
        // is not recreated and the stored locale and frame paddings are reapplied here.
        super.onConfigurationChanged(newConfig)
        LocaleHelper.setLocale(this, SettingsStore.getLanguage(this))
        val lay = findViewById<LinearLayout>(R.id.main)
        Utils.setFramePaddings(this, lay)

        loadAdmobAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be in place before themeSettings and every findViewById call below.
        replaceContentLayout(R.layout.activity_tafsir_home)
        themeSettings()
        val lay = findViewById<LinearLayout>(R.id.main)
        Utils.setFramePaddings(this, lay)

        // Index helpers are created before loadBrowseData, which dereferences indexDbHandler with
        // !!.
        indexDbHandler = TafsirIndexDbHelper(this)
        quranDbHandler = QuranDbHelper(this)
        setClickListener()
        // Fills the browse panel with default selections only; no tafsir pages load until
        // checkTafsirDb runs.
        loadBrowseData()
    }

    /**
     * Colours icons, fields, buttons, the seek bar thumb and both spinners through Utils. Spinner
     * entries come from string arrays, so spinner positions are the indices later saved for font
     * name and Quran version.
     */
    private fun themeSettings (){
        Utils.setTintColor(this, findViewById(R.id.menu))
        Utils.setTintColor(this, findViewById(R.id.back))
        Utils.setTintColor(this, findViewById(R.id.database))
        Utils.setTintColor(this, findViewById(R.id.pages))
        Utils.setTintColor(this, findViewById(R.id.settings))

        Utils.setIconColor(this, findViewById(R.id.toggleBrowsePanel))
        Utils.setIconColor(this, findViewById(R.id.nextAyah))
        Utils.setIconColor(this, findViewById(R.id.preAyah))

        Utils.setTintColor(this, findViewById(R.id.fontMinus))
        Utils.setTintColor(this, findViewById(R.id.fontPlus))
        Utils.setTintColor(this, findViewById(R.id.resetImg))

        findViewById<ImageView>(R.id.fontMinus).background = Utils.getTintCircle(this)
        findViewById<ImageView>(R.id.fontPlus).background = Utils.getTintCircle(this)
        findViewById<RelativeLayout>(R.id.reset).background = Utils.getTintCircle(this)

        findViewById<LinearLayout>(R.id.mazhab).background = Utils.getFieldRoundLight(this)
        findViewById<LinearLayout>(R.id.tafsir).background = Utils.getFieldRoundLight(this)
        findViewById<LinearLayout>(R.id.surah).background = Utils.getFieldRoundLight(this)
        findViewById<LinearLayout>(R.id.ayah).background = Utils.getFieldRoundLight(this)

        findViewById<Button>(R.id.showTafsir).background = Utils.getRoundButton(this)

        findViewById<LinearLayout>(R.id.topMenu).background = Utils.getTopMenu(this)

        findViewById<SeekBar>(R.id.lineSpacingSeekbar).thumb = Utils.getThumb(this)

        val fontNames = resources.getStringArray(R.array.fontNamesTafsir)
        Utils.setTintSpinner(this, fontNames, findViewById<Spinner>(R.id.fontName), findViewById(R.id.fontNameParent))

        val quranTypes = resources.getStringArray(R.array.quranTypesTafsir)
        Utils.setTintSpinner(this, quranTypes, findViewById<Spinner>(R.id.quranType), findViewById(R.id.quranTypeParent))
    }

    /**
     * Wires every top-level control once from onCreate; the settings controls are wired separately
     * each time the settings panel opens.
     */
    private fun setClickListener() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.menu))
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.back))
            finish()
        }

        findViewById<ImageView>(R.id.database).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.database))
            openDatabasePopup()
        }

        findViewById<ImageView>(R.id.settings).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.settings))
            toggleTafsirSettings()
        }

        findViewById<ImageView>(R.id.pages).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.pages))
            togglePages()
        }

        // Switching language clears all four ids, so loadBrowseData picks the first mazhab, its
        // first tafsir for the new type, the first surah and ayah 1. Pages already in the pager
        // are not reloaded here.
        findViewById<Button>(R.id.arabic).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.arabic))
            type = Constants.ar
            showArabicSelected()

            mazhabId = ""
            tafsirId = ""
            surahId = ""
            ayahId = ""

            loadBrowseData()
        }
        findViewById<Button>(R.id.english).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.english))
            type = Constants.en
            showEnglishSelected()

            mazhabId = ""
            tafsirId = ""
            surahId = ""
            ayahId = ""

            loadBrowseData()
        }

        // Each field opens the shared search popup, and the number picks the list showPopup
        // builds: 1 mazhab, 2 tafsir, 3 surah, 4 ayah.
        findViewById<LinearLayout>(R.id.mazhab).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.mazhab))
            showPopup(1)
        }
        findViewById<LinearLayout>(R.id.tafsir).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.tafsir))
            showPopup(2)
        }
        findViewById<LinearLayout>(R.id.surah).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.surah))
            showPopup(3)
        }
        findViewById<LinearLayout>(R.id.ayah).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.ayah))
            showPopup(4)
        }

        // The panel is shown or hidden according to its current visibility.
        findViewById<ImageView>(R.id.toggleBrowsePanel).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.toggleBrowsePanel))
            val browsePanel = findViewById<LinearLayout>(R.id.browsePanel)
            if (browsePanel.isShown) {
                hideBrowsePanel()
            } else {
                showBrowsePanel()
            }
        }

        // Steps forward and wraps to ayah 1 after the surah's last ayah. The count comes from the
        // table for the Quran version saved in settings, indexed by surah id: for a surah with 7
        // ayahs, ayah 7 becomes 8, which exceeds 7, so it becomes 1. Nothing happens until both
        // surah and ayah are set.
        findViewById<ImageView>(R.id.nextAyah).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.nextAyah))
            if (surahId.isNotEmpty() && ayahId.isNotEmpty()) {
                val quranType = Constants.quranTypesTafsir[SettingsStore.getTafsirQuranVersion(this).toInt()]
                val ayahCount = Constants.getAyahs(quranType)[surahId.toInt()]
                var next = ayahId.toInt() + 1
                if (next > ayahCount) {
                    next = 1
                }
                ayahId = next.toString()
                findViewById<TextView>(R.id.ayahTxt).text = Utils.getLocaleString(this, ayahId)

                checkTafsirDb()
            }
        }
        // Steps back but stops at ayah 1 instead of wrapping to the last ayah; from ayah 1 the id
        // stays 1 and checkTafsirDb still runs.
        findViewById<ImageView>(R.id.preAyah).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.preAyah))
            if (surahId.isNotEmpty() && ayahId.isNotEmpty()) {
                var pre = ayahId.toInt() - 1
                if (pre < 1) {
                    pre = 1
                }
                ayahId = pre.toString()
                findViewById<TextView>(R.id.ayahTxt).text = Utils.getLocaleString(this, ayahId)

                checkTafsirDb()
            }
        }

        findViewById<Button>(R.id.showTafsir).setOnClickListener(ShowTafsirClickListener(this))
    }

    /**
     * The arrow icon follows the panel state; both show and hide leave the main layout visible.
     */
    private fun showBrowsePanel() {
        findViewById<ImageView>(R.id.toggleBrowsePanel).setImageResource(R.drawable.arrow_up)
        val browsePanel = findViewById<LinearLayout>(R.id.browsePanel)
        browsePanel.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.main).visibility = View.VISIBLE
    }

    fun hideBrowsePanel() {
        findViewById<ImageView>(R.id.toggleBrowsePanel).setImageResource(R.drawable.arrow_down)
        val browsePanel = findViewById<LinearLayout>(R.id.browsePanel)
        browsePanel.visibility = View.GONE
        findViewById<LinearLayout>(R.id.main).visibility = View.VISIBLE
    }

    /**
     * Resolves defaults in dependency order, mazhab first, because the tafsir list is queried by
     * type and mazhab, then surah and ayah, and then writes each selection's display name into its
     * field.
     */
    private fun loadBrowseData() {
        // load mazhab
        val mazhabModels = indexDbHandler!!.getMazhabList(SettingsStore.getLanguage(this))
        // An unset mazhab takes the first entry; mazhabModels[0] throws on an empty list, so at
        // least one mazhab must exist.
        if (mazhabId.isEmpty()) {
            mazhabId = mazhabModels[0].mazhab.toString()
        }

        LogUtil.loge("mazhabId: $mazhabId")

        // load tafsir
        val tafsirModels = indexDbHandler!!.getTafsirList(type, mazhabId.toInt())
        // When no tafsir exists for this type and mazhab, tafsirId stays empty and the tafsir
        // field stays blank.
        if (tafsirId.isEmpty()) {
            if (tafsirModels.size > 0) {
                tafsirId = tafsirModels[0].tafsir.toString()
            }
        }

        LogUtil.loge("tafsirId: $tafsirId")

        // load surah
        val surahModels = indexDbHandler!!.getSurahList(SettingsStore.getLanguage(this))
        if (surahId.isEmpty()) {
            if (surahModels.size > 0) {
                surahId = surahModels[0].id.toString()
            }
        }

        LogUtil.loge("surahId: $surahId")

        // load ayah
        if (ayahId.isEmpty()) {
            // An unset ayah always becomes 1.
            ayahId = "1"
        }

        // Cleared first so that a tafsir name from the previous selection does not remain when no
        // tafsir matches the current id.
        findViewById<TextView>(R.id.tafsirTxt).text = ""
        // Names are found by a linear match on id; if no entry matches, the field keeps whatever
        // text it had.
        for (mazhabModel in mazhabModels) {
            if (mazhabModel.mazhab == mazhabId.toInt()) {
                findViewById<TextView>(R.id.mazhabTxt).text = mazhabModel.name
            }
        }
        if (tafsirId.isNotEmpty()) {
            for (tafsirModel in tafsirModels) {
                if (tafsirModel.tafsir == tafsirId.toInt()) {
                    findViewById<TextView>(R.id.tafsirTxt).text = tafsirModel.name
                }
            }
        }
        for (surahModel in surahModels) {
            if (surahModel.id == surahId.toInt()) {
                // Line breaks inside surah names are removed before display.
                findViewById<TextView>(R.id.surahTxt).text = surahModel.name.replace("\n", "")
            }
        }
        // The ayah number is shown through getLocaleString, while ayahId itself stays a plain
        // decimal string.
        findViewById<TextView>(R.id.ayahTxt).text = Utils.getLocaleString(this, ayahId)
    }


    /**
     * Builds one search dialog and lets the type-specific method fill its title, list, filter and
     * Done action; Cancel is wired here for all four. The parameter type shadows the language
     * field of the same name, so here it means the popup kind, and a value outside 1 to 4 leaves
     * the list empty.
     */
    private fun showPopup(type: Int) {
        val dialog: Dialog = Utils.showCustomPopup(this, R.layout.search_list_popup, false)
        if (dialog.window != null) {
            // With SOFT_INPUT_ADJUST_RESIZE the dialog window is resized when the keyboard opens,
            // keeping the list above it.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        val title = dialog.findViewById<TextView>(R.id.title)
        val searchTxt = dialog.findViewById<EditText>(R.id.searchTxt)
        val outerLL = dialog.findViewById<ViewGroup>(R.id.outerLL)
        outerLL.background = Utils.getDialogBorder(this)
        searchTxt.background = Utils.getRoundPrimaryLight(this)
        val listView = dialog.findViewById<ListView>(R.id.listView)
        val cancel = dialog.findViewById<TextView>(R.id.cancel)
        val done = dialog.findViewById<TextView>(R.id.done)

        if (type == 1)
            showMazhabPopup(dialog, title, searchTxt, listView, cancel, done)
        else if (type == 2)
            showTafsirPopup(dialog, title, searchTxt, listView, cancel, done)
        else if (type == 3)
            showSurahPopup(dialog, title, searchTxt, listView, cancel, done)
        else if (type == 4)
            showAyahPopup(dialog, title, searchTxt, listView, cancel, done)

        cancel.setOnClickListener(PopupCancelClickListener(cancel, dialog))
    }

    /**
     * Lists every mazhab, marks the current one and scrolls to it. Done with a selection clears
     * tafsir, surah and ayah so loadBrowseData derives them again for the new mazhab; Done with
     * nothing selected only closes the dialog.
     */
    private fun showMazhabPopup(dialog: Dialog, title: TextView, searchTxt: EditText, listView: ListView, cancel: TextView, done: TextView) {
        title.text = resources.getString(R.string.selmazhab)

        val searchListModels = ArrayList<SearchListModel>()
        var selectIndex = 0
        var count = 0

        val mazhabModels = indexDbHandler!!.getMazhabList(SettingsStore.getLanguage(this))
        for (mazhabModel in mazhabModels) {
            var selection = false
            // selectIndex holds the row position, not the mazhab id: if the current mazhab is the
            // third entry, selectIndex is 2.
            if (mazhabModel.mazhab == mazhabId.toInt()) {
                selection = true
                selectIndex = count
            }
            searchListModels.add(SearchListModel(
                    mazhabModel.mazhab.toString(),
                    mazhabModel.name,
                    selection))

            count++
        }

        val adapter = SearchListAdapter(this, searchListModels)
        listView.adapter = adapter
        listView.setSelection(selectIndex)

        searchTxt.addTextChangedListener(MazhabSearchWatcher(searchTxt, adapter))

        done.setOnClickListener {
            Utils.clickEffect(cancel)
            dialog.dismiss()
            val selectedModel = adapter.selected
            if (selectedModel != null) {
                mazhabId = selectedModel.id

                tafsirId = ""
                surahId = ""
                ayahId = ""

                loadBrowseData()
            }
        }
    }

    /**
     * Lists tafsirs for the current type and mazhab. With none, the dialog closes at once, so
     * tafsirId.toInt() is never reached with an empty id. Done changes only the tafsir and keeps
     * mazhab, surah and ayah.
     */
    private fun showTafsirPopup(dialog: Dialog, title: TextView, searchTxt: EditText, listView: ListView, cancel: TextView, done: TextView) {
        title.text = resources.getString(R.string.seltafsir)

        val searchListModels = ArrayList<SearchListModel>()
        var selectIndex = 0
        var count = 0

        // This local list shadows the tafsirModels field, so the loaded pages are untouched.
        var tafsirModels = indexDbHandler!!.getTafsirList(type, mazhabId.toInt())
        if (tafsirModels.size == 0) {
            dialog.dismiss()
            return
        }
        for (tafsirModel in tafsirModels) {
            var selection = false
            if (tafsirModel.tafsir == tafsirId.toInt()) {
                selection = true
                selectIndex = count
            }
            searchListModels.add(SearchListModel(
                    tafsirModel.tafsir.toString(),
                    tafsirModel.name,
                    selection))

            count++
        }

        val adapter = SearchListAdapter(this, searchListModels)
        listView.adapter = adapter
        listView.setSelection(selectIndex)

        searchTxt.addTextChangedListener(TafsirSearchWatcher(searchTxt, adapter))

        done.setOnClickListener {
            Utils.clickEffect(cancel)
            dialog.dismiss()
            val selectedModel = adapter.selected
            if (selectedModel != null) {
                tafsirId = selectedModel.id
                loadBrowseData()
            }
        }
    }

    /**
     * Done clears the ayah, so loadBrowseData resets it to 1 for the new surah; mazhab and tafsir
     * stay as they were.
     */
    private fun showSurahPopup(dialog: Dialog, title: TextView, searchTxt: EditText, listView: ListView, cancel: TextView, done: TextView) {
        title.text = resources.getString(R.string.selsurah)

        val searchListModels = ArrayList<SearchListModel>()
        var selectIndex = 0
        var count = 0

        val surahModels = indexDbHandler!!.getSurahList(SettingsStore.getLanguage(this))
        for (surahModel in surahModels) {
            var selection = false
            if (surahModel.id == surahId.toInt()) {
                selection = true
                selectIndex = count
            }
            searchListModels.add(SearchListModel(
                    surahModel.id.toString(),
                    surahModel.name,
                    selection))

            count++
        }

        val adapter = SearchListAdapter(this, searchListModels)
        listView.adapter = adapter
        listView.setSelection(selectIndex)

        searchTxt.addTextChangedListener(SurahSearchWatcher(searchTxt, adapter))

        done.setOnClickListener {
            Utils.clickEffect(cancel)
            dialog.dismiss()
            val selectedModel = adapter.selected
            if (selectedModel != null) {
                surahId = selectedModel.id
                ayahId = ""
                loadBrowseData()
            }
        }
    }

    /**
     * Builds rows 1 to the ayah count for the saved Quran version and the current surah; row ids
     * stay plain numbers while labels go through getLocaleString. For a surah with 5 ayahs and
     * ayah 3 selected, rows 1 to 5 are built and row index 2 is marked. Done only changes ayahId
     * and redraws the panel; it loads no pages.
     */
    private fun showAyahPopup(dialog: Dialog, title: TextView, searchTxt: EditText, listView: ListView, cancel: TextView, done: TextView) {
        title.text = resources.getString(R.string.selayah)

        val quranType = Constants.quranTypesTafsir[SettingsStore.getTafsirQuranVersion(this).toInt()]
        val ayahCount = Constants.getAyahs(quranType)[surahId.toInt()]

        val searchListModels = ArrayList<SearchListModel>()
        var selectIndex = 0
        var count = 0

        for (x in 1..ayahCount) {
            var selection = false
            if (x == ayahId.toInt()) {
                selection = true
                selectIndex = count
            }
            searchListModels.add(SearchListModel(
                    x.toString(),
                    Utils.getLocaleString(this, x.toString()),
                    selection))

            count++
        }

        val adapter = SearchListAdapter(this, searchListModels)
        listView.adapter = adapter
        listView.setSelection(selectIndex)

        searchTxt.addTextChangedListener(AyahSearchWatcher(searchTxt, adapter))

        done.setOnClickListener {
            Utils.clickEffect(cancel)
            dialog.dismiss()
            val selectedModel = adapter.selected
            if (selectedModel != null) {
                ayahId = selectedModel.id
                loadBrowseData()
            }
        }
    }

    /**
     * Decides between loading and downloading the selected tafsir's database file. A missing file,
     * a stored version that differs from Constants.tafsir_db_version, or a zero-length file leads
     * to the download popup, and any existing file is deleted first; otherwise loadData reads the
     * file.
     */
    fun checkTafsirDb() {
        val dbPath = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirId))
        val file = File(dbPath)
        if (file.exists()) {
            LogUtil.loge("database exists")
            // Bytes divided by 1048576 gives megabytes as a Double. The string "0.0mb" only comes
            // from a zero-length file: 2097152 bytes gives "2.0mb", and even one byte gives
            // "9.5367431640625E-7mb", so that file is kept.
            val size: Double = file.length().toDouble() / 1048576
            val sizeM: String = "$size" + "mb"
            // Version is checked before size, so an outdated file is replaced even when it is not
            // empty.
            if (SettingsStore.getTafsirDbVersion(this, tafsirId) != Constants.tafsir_db_version) {
                LogUtil.loge("upgrade database")
                file.delete()
                showDownloadPopup()
            } else if (sizeM == "0.0mb") {
                file.delete()
                showDownloadPopup()
            } else {
                loadData()
            }
        } else {
            LogUtil.loge("database does not exist")
            showDownloadPopup()
        }
    }

    /**
     * Shows the download dialog and, when online, starts the download at once: the Download button
     * is hidden and the progress panel and Cancel button are shown. The title joins two strings
     * around the tafsir name currently shown in the browse panel.
     */
    private fun showDownloadPopup() {
        val dialog: Dialog = Utils.showCustomPopup(this, R.layout.database_download_popup, false)
        val title = dialog.findViewById<TextView>(R.id.title)
        val downloadPanel = dialog.findViewById<ViewGroup>(R.id.downloadPanel)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.downloadProgress)
        val downloadPercentage = dialog.findViewById<TextView>(R.id.percentage)
        val timeLeft = dialog.findViewById<TextView>(R.id.timeLeft)
        val download = dialog.findViewById<Button>(R.id.download)
        val cancel = dialog.findViewById<Button>(R.id.cancelDownload)
        val outerLL = dialog.findViewById<ViewGroup>(R.id.outerLL)
        outerLL.background = Utils.getDialogBorder(this)
        progressBar.progressDrawable = Utils.getRoundProgress(this)
        download.background = Utils.getRoundButton(this)
        cancel.background = Utils.getRoundButton(this)
        // Without a connection, the dialog closes, nothing is downloaded and no receiver is
        // registered.
        if (Utils.isInternetOn(this)) {
            title.text = resources.getString(R.string.downloading1) + " \""
            title.text = title.text.toString() + findViewById<TextView>(R.id.tafsirTxt).text.toString() + "\" "
            title.text = title.text.toString() + resources.getString(R.string.downloading3)
            download.visibility = View.GONE
            downloadPanel.visibility = View.VISIBLE
            cancel.visibility = View.VISIBLE
            // URL and target path both come from tafsirId, and the path is the same one
            // checkTafsirDb checks.
            val url = Utils.getTafsirDbUrl(tafsirId)
            val filePath = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirId))
            startDownload(url, filePath)
        } else {
            dialog.dismiss()
            showShortToast(resources.getString(R.string.no_internet))
            return
        }
        // Cancel broadcasts "CancelDownload" carrying the URL, deletes any partial file and closes
        // the dialog; the download only starts again when checkTafsirDb runs again.
        cancel.setOnClickListener {
            val cancelIntent = Intent("CancelDownload")
            cancelIntent.putExtra("url", Utils.getTafsirDbUrl(tafsirId))
            sendBroadcast(cancelIntent)
            val file = File(Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirId)))
            if (file.exists()) {
                file.delete()
            }
            dialog.dismiss()
        }
        val filter = IntentFilter("DownloadCallbacks")
        // A new receiver is registered each time a download starts; it unregisters itself on
        // success, error or cancel. Progress for the dialog arrives on the "DownloadCallbacks"
        // action.
        registerReceiver(DownloadCallbacksReceiver(this, progressBar, downloadPercentage, timeLeft, dialog), filter)
    }

    private fun checkWritePermission(): Boolean {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * If DownloadService is not running, starts it with url and filePath extras. Otherwise the
     * same pair goes to the running service through the "AddToQueue" broadcast, so this method
     * never starts a second service instance.
     */
    fun startDownload(url: String, filePath: String) {
        if (!DownloadService.isRunning()) {
            val serviceIntent = Intent(this, DownloadService::class.java)
            serviceIntent.putExtra("url", url)
            serviceIntent.putExtra("filePath", filePath)
            // From API 26 a service started this way must be launched with startForegroundService,
            // and that service then has to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            LogUtil.loge("service already running")
            val queueIntent = Intent("AddToQueue")
            queueIntent.putExtra("url", url)
            queueIntent.putExtra("filePath", filePath)
            sendBroadcast(queueIntent)
        }
    }

    /**
     * Lists tafsir database files already on disk. It skips the first mazhab entry, then checks
     * both the Arabic and English tafsir lists of each remaining mazhab; a tafsir returned by
     * several lists is added once per occurrence.
     */
    private fun openDatabasePopup() {
        val dialog: Dialog = Utils.showCustomPopup(this, R.layout.database_popup, true)

        val dbListModels = ArrayList<DbListModel>()

        val mazhabModels = indexDbHandler!!.getMazhabList(SettingsStore.getLanguage(this))
        // removeAt(0) requires a non-empty mazhab list.
        mazhabModels.removeAt(0)

        for (mazhabModel in mazhabModels) {
            val tafsirModelsAr = indexDbHandler!!.getTafsirList(Constants.ar, mazhabModel.mazhab)
            val tafsirModelsEn = indexDbHandler!!.getTafsirList(Constants.en, mazhabModel.mazhab)

            LogUtil.loge("tafsirModelsAr: " + tafsirModelsAr.size)
            LogUtil.loge("tafsirModelsEn: " + tafsirModelsEn.size)

            for (tafsirModel in tafsirModelsAr) {
                val dbPath = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirModel.tafsir.toString()))
                val file = File(dbPath)
                if (file.exists()) {
                    val dbName = TafsirDb.getDbName(tafsirModel.tafsir.toString()).toUpperCase()
                    // Size is shown with one decimal in the default locale; for example, 5767168
                    // bytes shows as 5.5.
                    val size = java.lang.String.format(Locale.getDefault(), "%.1f", file.length().toDouble() / 1048576)
                    val sizeM = "$size ${resources.getString(R.string.mb)}"

                    // The version column shows Constants.tafsir_db_version, not the version stored
                    // for this particular file.
                    val version = Utils.getLocaleString(this, Constants.tafsir_db_version.toString())

                    val path = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirModel.tafsir.toString()))

                    dbListModels.add(DbListModel(dbName, sizeM, version, path))
                }
            }

            for (tafsirModel in tafsirModelsEn) {
                val dbPath = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirModel.tafsir.toString()))
                val file = File(dbPath)
                if (file.exists()) {
                    val dbName = TafsirDb.getDbName(tafsirModel.tafsir.toString()).toUpperCase()
                    val size = java.lang.String.format(Locale.getDefault(), "%.1f", file.length().toDouble() / 1048576)
                    val sizeM = "$size ${resources.getString(R.string.mb)}"

                    val version = Utils.getLocaleString(this, Constants.tafsir_db_version.toString())

                    val path = Utils.getFilePathTafsirDb(this, TafsirDb.getDbName(tafsirModel.tafsir.toString()))

                    dbListModels.add(DbListModel(dbName, sizeM, version, path))
                }
            }
        }

        val listView = dialog.findViewById<ListView>(R.id.listview)
        val adapter = DbListAdapter(this, dbListModels)
        listView.adapter = adapter
        val back = dialog.findViewById<ImageView>(R.id.back)
        val outerLL = dialog.findViewById<ViewGroup>(R.id.outerLL)
        outerLL.background = Utils.getDialogBorder(this)
        Utils.setTintColor(this, back)

        back.setOnClickListener(DbPopupBackClickListener(dialog))
    }

    /**
     * Loads the selected pages off the main thread. onPreExecute and onPostExecute run on the main
     * thread, around doInBackground, so the progress indicator covers the database read.
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadDataAsync : AsyncTask<String?, String?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        /**
         * Opens a helper for the file named after tafsirId, replacing dbHandler and tafsirModels.
         * All three ids are parsed here, so tafsir, surah and ayah must be set; the returned
         * string is unused.
         */
        override fun doInBackground(vararg strings: String?): String {
            dbHandler = TafsirDbHelper(this@TafsirHome, TafsirDb.getDbName(tafsirId))
            tafsirModels = dbHandler!!.getTafsir(tafsirId.toInt(), surahId.toInt(), ayahId.toInt())
            return ""
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            hideProgress()
            LogUtil.loge("TafsirHome tafsirModels: " + tafsirModels.size)
            // A new pager adapter is built for every load instead of updating the old one.
            tafsirPagerAdapter = TafsirPagerAdapter(supportFragmentManager, tafsirModels)
            val viewPager = findViewById<RtlViewPager>(R.id.viewPager)
            viewPager.adapter = tafsirPagerAdapter
        }
    }

    /**
     * Always queries the database, even if pages are already cached.
     */
    fun loadData() {
        LoadDataAsync().execute()
    }

    /**
     * Rebuilds the pager from the cached pages when there are any; otherwise it queries again, so
     * an empty result triggers a new query on each call.
     */
    fun reloadData() {
        if (tafsirModels.size > 0) {
            tafsirPagerAdapter = TafsirPagerAdapter(supportFragmentManager, tafsirModels)
            val viewPager = findViewById<RtlViewPager>(R.id.viewPager)
            viewPager.adapter = tafsirPagerAdapter
        } else {
            LoadDataAsync().execute()
        }
    }

    /**
     * Swaps between the page grid and the tafsir pager, and does nothing until pages are loaded.
     * The grid is rebuilt each time it opens, so its cell count matches the current tafsirModels
     * size.
     */
    private fun togglePages() {
        if (tafsirModels.size == 0) return
        if (findViewById<LinearLayout>(R.id.pagesPanel).isShown) {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.tafsirPanel).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.tafsirPanel).visibility = View.GONE
            loadPages()
        }
    }

    private fun loadPages() {
        pagesAdapter = PagesAdapter(this, tafsirModels.size)
        findViewById<GridView>(R.id.gridView).adapter = pagesAdapter
        findViewById<GridView>(R.id.gridView).columnWidth = Utils.convertDpToPixel(120F, this).toInt()
        // A tapped cell closes the grid and scrolls the pager to the same index, so grid positions
        // must line up with pager positions.
        findViewById<GridView>(R.id.gridView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                togglePages()
                findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(position, true)
            }
        }
    }

    /**
     * Opening the panel reads every saved setting back into its control and rewires the listeners;
     * closing only hides the views.
     */
    private fun toggleTafsirSettings() {
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.tafsirSettings).visibility = View.GONE
            settingsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.tafsirSettings).visibility = View.VISIBLE

            settingsMenuOpen = true

            loadQuranVersionSettings()
            loadFontSizeSettings()
            loadFontNameSettings()
            loadFontBoldSettings()
            loadFontDiacriticsSettings()
            loadFontArabicNumSettings()
            loadFontLineSpaceSettings()
        }
    }

    /**
     * The listener is detached while setSelection applies the saved index, so restoring the value
     * is not treated as a user change. The saved value is the position as a string; a callback for
     * the already saved position is ignored, and a real change reapplies the font name spinner and
     * refreshes the pages.
     */
    private fun loadQuranVersionSettings() {
        findViewById<Spinner>(R.id.quranType).onItemSelectedListener = null
        findViewById<Spinner>(R.id.quranType).setSelection(SettingsStore.getTafsirQuranVersion(this).toInt())
        findViewById<Spinner>(R.id.quranType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Utils.rotateSpinner(view)
                if (SettingsStore.getTafsirQuranVersion(this@TafsirHome) != position.toString()) {
                    LogUtil.loge("quran version changed")
                    SettingsStore.setTafsirQuranVersion(this@TafsirHome, position.toString())
                    loadFontNameSettings()
                    refreshScreen()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Same detach, set and reattach pattern as the spinners. The switch style is applied after the
     * state is restored and again on every change.
     */
    private fun loadFontArabicNumSettings() {
        findViewById<SwitchCompat>(R.id.fontArabicNumbers).setOnCheckedChangeListener(null)
        if (SettingsStore.getTafsirArabicNumbers(this)) {
            findViewById<SwitchCompat>(R.id.fontArabicNumbers).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontArabicNumbers).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontArabicNumbers).setOnCheckedChangeListener { _, isChecked ->
            Utils.setSwitchStyle(this@TafsirHome, findViewById(R.id.fontArabicNumbers))
            if (SettingsStore.getTafsirArabicNumbers(this@TafsirHome) != isChecked) {
                LogUtil.loge("checked")
                SettingsStore.setTafsirArabicNumbers(this@TafsirHome, isChecked)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(this, findViewById(R.id.fontArabicNumbers))
    }

    /**
     * The value is saved as a string on every progress step, but pages refresh only when the drag
     * ends, so one drag costs one refresh.
     */
    private fun loadFontLineSpaceSettings() {
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).progress = SettingsStore.getTafsirLineSpacing(this).toInt()
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                SettingsStore.setTafsirLineSpacing(this@TafsirHome, progress.toString())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshScreen()
            }
        })
    }

    /**
     * Same pattern as the Arabic numbers switch: a change is saved and refreshed only when it
     * differs from the saved value.
     */
    private fun loadFontDiacriticsSettings() {
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener(null)
        if (SettingsStore.getTafsirFontDiacritics(this)) {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener { _, isChecked ->
            Utils.setSwitchStyle(this@TafsirHome, findViewById(R.id.fontDiacritics))
            if (SettingsStore.getTafsirFontDiacritics(this@TafsirHome) != isChecked) {
                LogUtil.loge("checked")
                SettingsStore.setTafsirFontDiacritics(this@TafsirHome, isChecked)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(this, findViewById(R.id.fontDiacritics))
    }

    /**
     * Also called after a Quran version change, which reapplies the saved font index to the
     * spinner.
     */
    private fun loadFontNameSettings() {
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = null
        findViewById<Spinner>(R.id.fontName).setSelection(SettingsStore.getTafsirFontName(this).toInt())
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Utils.rotateSpinner(view)
                if (SettingsStore.getTafsirFontName(this@TafsirHome) != position.toString()) {
                    LogUtil.loge("onItemSelected")
                    SettingsStore.setTafsirFontName(this@TafsirHome, position.toString())
                    refreshScreen()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Unlike the other switches, every change event saves the value and refreshes the pages
     * without comparing it with the saved value.
     */
    private fun loadFontBoldSettings() {
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)
        if (SettingsStore.getTafsirFontBold(this)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener { _, isChecked ->
            Utils.setSwitchStyle(this@TafsirHome, findViewById(R.id.fontBold))
            SettingsStore.setTafsirFontBold(this@TafsirHome, isChecked)
            refreshScreen()
        }
        Utils.setSwitchStyle(this, findViewById(R.id.fontBold))
    }

    /**
     * Size is saved as a string and parsed on each tap. Plus has no upper limit; minus stops at
     * 10, so 11 becomes 10 and 10 stays 10. Reset writes SettingsStore.defaultFontSize and reads
     * it back for display.
     */
    @SuppressLint("SetTextI18n")
    private fun loadFontSizeSettings() {
        findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this, SettingsStore.getTafsirFontSize(this))
        findViewById<ImageView>(R.id.fontPlus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontPlus))
            val fontSize = SettingsStore.getTafsirFontSize(this@TafsirHome).toInt() + 1
            SettingsStore.setTafsirFontSize(this@TafsirHome, fontSize.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@TafsirHome, fontSize.toString())
            refreshScreen()
        }
        findViewById<ImageView>(R.id.fontMinus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontMinus))
            var fontSize = SettingsStore.getTafsirFontSize(this@TafsirHome).toInt()
            fontSize--
            if (fontSize < 10) {
                fontSize = 10
            }
            SettingsStore.setTafsirFontSize(this@TafsirHome, fontSize.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@TafsirHome, fontSize.toString())
            refreshScreen()
        }
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.reset))
            SettingsStore.setTafsirFontSize(this@TafsirHome, SettingsStore.defaultFontSize)
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@TafsirHome, SettingsStore.getTafsirFontSize(this@TafsirHome))
            refreshScreen()
        }
    }

    /**
     * Acts only once a pager adapter exists. Each entry of registeredFragments must be a
     * TafsirFrag or the cast throws; null entries are logged and skipped.
     */
    private fun refreshScreen() {
        if (tafsirPagerAdapter != null) {
            for (i in 0 until registeredFragments.size()) {
                val key = registeredFragments.keyAt(i)
                val fragment = registeredFragments[key]
                if (fragment != null) {
                    (fragment as TafsirFrag).refreshContent()
                } else {
                    LogUtil.loge("frag null")
                }
            }
        }
    }

    /**
     * All four navigation methods do nothing until pages are loaded, and they keep the target
     * within 0 to size minus 1.
     */
    fun moveToFirst() {
        if (tafsirPagerAdapter != null && tafsirModels.size > 0) {
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(0, true)
        }
    }

    /**
     * From page 0 the target stays 0.
     */
    fun moveToPrevious() {
        if (tafsirPagerAdapter != null && tafsirModels.size > 0) {
            var index = findViewById<RtlViewPager>(R.id.viewPager).currentItem
            index--
            if (index < 0) {
                index = 0
            }
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(index, true)
        }
    }

    /**
     * With 4 pages, moving on from index 3 gives 4, which is clamped back to 3.
     */
    fun moveToNext() {
        if (tafsirPagerAdapter != null && tafsirModels.size > 0) {
            var index = findViewById<RtlViewPager>(R.id.viewPager).currentItem
            index++
            if (index > tafsirModels.size - 1) {
                index = tafsirModels.size - 1
            }
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(index, true)
        }
    }

    fun moveToLast() {
        if (tafsirPagerAdapter != null && tafsirModels.size > 0) {
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(tafsirModels.size - 1, true)
        }
    }

    /**
     * Same toggle as the pages button, so a second call closes the grid again.
     */
    fun openPages() {
        togglePages()
    }

    /**
     * Redraws the language toggle, whose button shapes depend on layout direction.
     */
    override fun onResume() {
        super.onResume()
        if (type == Constants.ar)
            showArabicSelected()
        else
            showEnglishSelected()
    }

    /**
     * In left-to-right layouts the Arabic button gets the left-hand filled shape; in right-to-left
     * layouts the pair is mirrored and it gets the right-hand shape.
     */
    private fun showArabicSelected() {
        if (!Utils.isRTL(this)) {
            findViewById<Button>(R.id.arabic).background = Utils.getLeftButtonFill(this)
            findViewById<Button>(R.id.english).background = Utils.getRightButtonEmpty(this)
        } else {
            findViewById<Button>(R.id.arabic).background = Utils.getRightButtonFill(this)
            findViewById<Button>(R.id.english).background = Utils.getLeftButtonEmpty(this)
        }
        Utils.setFillButtonTextColor(this, findViewById(R.id.arabic))
        Utils.setEmptyButtonTextColor(this, findViewById(R.id.english))
    }

    private fun showEnglishSelected() {
        if (!Utils.isRTL(this)) {
            findViewById<Button>(R.id.arabic).background = Utils.getLeftButtonEmpty(this)
            findViewById<Button>(R.id.english).background = Utils.getRightButtonFill(this)
        } else {
            findViewById<Button>(R.id.arabic).background = Utils.getRightButtonEmpty(this)
            findViewById<Button>(R.id.english).background = Utils.getLeftButtonFill(this)
        }
        Utils.setEmptyButtonTextColor(this, findViewById(R.id.arabic))
        Utils.setFillButtonTextColor(this, findViewById(R.id.english))
    }

    /**
     * Safe calls skip any helper that was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        indexDbHandler?.close()
        quranDbHandler?.close()
        dbHandler?.close()
    }
}
