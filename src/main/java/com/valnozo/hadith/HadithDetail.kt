/*
 * Shows the hadiths of one book from one collection as swipeable pages, after making sure that
 * collection's database file is on disk and at the expected version. onCreate reads the collection
 * and book from the launching intent. checkSunnahDb then either loads data at once or opens a
 * download popup that starts DownloadService and listens for its broadcasts until success, error
 * or cancel. Loading runs on a background task that fills hadithModels, after which a
 * HadithPagerAdapter is set on the view pager. Top-bar buttons toggle a search panel, a settings
 * panel and a page grid; setting changes go to SettingsStore and reach open fragments through
 * refreshScreen without re-reading the database.
 */
package com.valnozo.hadith

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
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
import androidx.fragment.app.Fragment

import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.Audio.DownloadService
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.hadith.adapter.DbListAdapter
import com.valnozo.hadith.adapter.HadithPagerAdapter
import com.valnozo.hadith.adapter.PagesAdapter
import com.valnozo.hadith.database.HadithDb
import com.valnozo.hadith.database.HadithDbHelper
import com.valnozo.hadith.database.HadithIndexDbHelper
import com.valnozo.hadith.fragment.HadithFrag
import com.valnozo.hadith.model.DbCollectionModel
import com.valnozo.hadith.model.DbHadithModel
import com.valnozo.hadith.model.DbListModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import java.io.File
import java.util.Locale

/**
 * Holds state shared by the click handlers, the loader task and the public navigation methods.
 * Until the first load finishes, hadithPagerAdapter is null and hadithModels is empty, and the
 * navigation guards check both.
 */
class HadithDetail : BaseActivity() {

    /**
     * Kept for the activity's lifetime and closed in onDestroy; openDatabasePopup opens its own
     * short-lived helper instead of using this one.
     */
    var indexDbHandler: HadithIndexDbHelper? = null
    /**
     * Assigned on the loader's background thread each time LoadDataAsync runs; onDestroy closes
     * the helper it holds at that moment.
     */
    var dbHandler: HadithDbHelper? = null
    /**
     * Collection key from the launching intent; it selects the database file name, the download
     * URL and the stored version entry, and the !! in onCreate throws if the extra is absent.
     */
    var id_col: String = ""
    /**
     * Book number from the intent, 0 when the extra is missing; it is passed to the hadith query
     * and to the search screen.
     */
    var id_book: Int = 0
    /**
     * searchMenuOpen and settingsMenuOpen record which top panel is open; opening one panel clears
     * the other flag, so at most one is true.
     */
    var searchMenuOpen = false
    var settingsMenuOpen = false
    /**
     * Replaced as a whole by the background load. Its size sets the page grid and the navigation
     * bounds, and reloadData reuses it when it is non-empty instead of querying again.
     */
    var hadithModels: ArrayList<DbHadithModel> = arrayListOf()
    var hadithPagerAdapter: HadithPagerAdapter? = null
    /**
     * refreshScreen visits only the fragments present in this map; a key whose value is null is
     * skipped.
     */
    val registeredFragments = SparseArray<Fragment>()
    var pagesAdapter: PagesAdapter? = null

    /**
     * Reapplies the saved language and the frame paddings after a configuration change, then loads
     * the ad again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val context: Context = this
        LocaleHelper.setLocale(context, SettingsStore.getLanguage(context))
        val layout = findViewById<LinearLayout>(R.id.main)
        Utils.setFramePaddings(context, layout)

        loadAdmobAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_hadith_detail)

        val context: Context = this
        val layout = findViewById<LinearLayout>(R.id.main)
        Utils.setFramePaddings(context, layout)

        // Throws if the launching intent has no id_col string, so every caller must supply it.
        id_col = intent.getStringExtra("id_col")!!
        id_book = intent.getIntExtra("id_book", 0)

        // themeSettings and setClickListener need the inflated layout, so they follow
        // replaceContentLayout. checkSunnahDb comes last because it may start loading or open a
        // popup immediately.
        themeSettings()

        indexDbHandler = HadithIndexDbHelper(context)

        setClickListener()

        checkSunnahDb()

        // check for search action
        findViewById<EditText>(R.id.searchText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Only the IME search action is handled; returning false for other actions or an empty
            // keyword leaves the editor's default behaviour in place.
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // search
                    val keyword = findViewById<EditText>(R.id.searchText).text.toString()
                    if (keyword.length == 0) return false

                    Utils.hideKeyboard(this@HadithDetail)

                    // Meant to close the search panel used to type the keyword; toggleSearchPanel
                    // flips whatever state it finds, so it would open the panel if the panel were
                    // already closed.
                    toggleSearchPanel()

                    // HadithSearch receives the same collection and book plus the typed keyword.
                    val intent = Intent(this@HadithDetail, HadithSearch::class.java)
                    intent.putExtra("id_col", id_col)
                    intent.putExtra("id_book", id_book)
                    intent.putExtra("keyword", findViewById<EditText>(R.id.searchText).text.toString())
                    startActivity(intent)

                    return true
                }
                return false
            }
        })
    }

    /**
     * Applies the themed tint to each top-bar and settings icon and swaps in themed backgrounds.
     * The font spinner is styled with the fontNamesTafsir array, whose positions are the values
     * loadFontNameSettings stores.
     */
    private fun themeSettings() {
        val context: Context = this
        Utils.setTintColor(context, findViewById(R.id.menu))
        Utils.setTintColor(context, findViewById(R.id.back))
        Utils.setTintColor(context, findViewById(R.id.search))
        Utils.setTintColor(context, findViewById(R.id.database))
        Utils.setTintColor(context, findViewById(R.id.pages))
        Utils.setTintColor(context, findViewById(R.id.settings))
        Utils.setTintColor(context, findViewById(R.id.fontMinus))
        Utils.setTintColor(context, findViewById(R.id.fontPlus))
        Utils.setTintColor(context, findViewById(R.id.resetImg))
        findViewById<ImageView>(R.id.fontMinus).background = Utils.getTintCircle(context)
        findViewById<ImageView>(R.id.fontPlus).background = Utils.getTintCircle(context)
        findViewById<RelativeLayout>(R.id.reset).background = Utils.getTintCircle(context)
        findViewById<LinearLayout>(R.id.topMenu).background = Utils.getTopMenu(context)
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).thumb = Utils.getThumb(context)

        // set tint spinner
        val fontNames = resources.getStringArray(R.array.fontNamesTafsir)
        Utils.setTintSpinner(context, fontNames, findViewById<Spinner>(R.id.fontName), findViewById<ViewGroup>(R.id.fontNameParent))
    }

    /**
     * Chooses between loading and downloading. A missing file, a stored version different from
     * Constants.sunnah_db_version, or a zero-length file leads to the download popup; only a
     * present, current, non-empty file goes straight to loadData.
     */
    private fun checkSunnahDb() {
        val databaseFile = File(Utils.getFilePathSunnahDb(this, HadithDb.getDbName(id_col)))
        if (databaseFile.exists()) {
            LogUtil.loge("database exists")
            // The size is bytes divided by 1,048,576 and turned into a raw Double string. So
            // 5,242,880 bytes gives "5.0mb", and 100 bytes gives a tiny value in exponent form;
            // only a file of exactly 0 bytes produces "0.0mb".
            val databaseSize: String = (databaseFile.length() / (1024 * 1024).toDouble()).toString() + "mb"

            // check for upgrade
            if (SettingsStore.getSunnahDbVersion(this, id_col) != Constants.sunnah_db_version) {
                // upgrade database
                LogUtil.loge("upgrade database")
                // The old file is deleted before the popup opens, so the download writes a fresh
                // copy to the same path.
                databaseFile.delete()
                showDownloadPopup()
            }
            else if (databaseSize == "0.0mb") {
                // empty file, download again
                databaseFile.delete()
                showDownloadPopup()
            }
            else {
                // load data from hadith db
                loadData()
            }
        }
        else {
            LogUtil.loge("database does not exist")
            // show popup to download database
            showDownloadPopup()
        }
    }

    /**
     * Opens a popup that starts the download straight away, shows its progress, and leads to
     * loadData on success. The receiver registered at the end ties the popup's views to the
     * service's broadcasts.
     */
    private fun showDownloadPopup() {
        val context: Context = this
        val popup: Dialog = Utils.showCustomPopup(context, R.layout.database_download_popup, false)

        val title = popup.findViewById<TextView>(R.id.title)
        val downloadPanel = popup.findViewById<ViewGroup>(R.id.downloadPanel)
        val progressBar = popup.findViewById<ProgressBar>(R.id.downloadProgress)
        val percentage = popup.findViewById<TextView>(R.id.percentage)
        val timeLeft = popup.findViewById<TextView>(R.id.timeLeft)
        val download = popup.findViewById<Button>(R.id.download)
        val cancelDownload = popup.findViewById<Button>(R.id.cancelDownload)
        val mainGroup = popup.findViewById<ViewGroup>(R.id.main)

        // style
        mainGroup.background = Utils.getDialogBorder(context)
        progressBar.progressDrawable = Utils.getRoundProgress(context)
        download.background = Utils.getRoundButton(context)
        cancelDownload.background = Utils.getRoundButton(context)

        // start downloading
        if (!Utils.isInternetOn(context)) {
            // With no connection the popup is dismissed and the method returns before the receiver
            // is registered, so nothing listens and nothing is loaded; only a toast remains.
            popup.dismiss()
            val message = resources.getString(R.string.no_internet)
            showShortToast(message)
            return
        } else {
            title.text = resources.getString(R.string.downloading1) + " \"" + id_col + "\" " + resources.getString(R.string.downloading2)
            // The popup switches directly to its progress state; the download button is hidden
            // because the transfer starts here rather than on a tap.
            download.visibility = View.GONE
            downloadPanel.visibility = View.VISIBLE
            cancelDownload.visibility = View.VISIBLE

            startDownload(Utils.getSunnahDbUrl(id_col), Utils.getFilePathSunnahDb(context, HadithDb.getDbName(id_col)))
        }

        // cancel download
        cancelDownload.setOnClickListener {
            // Cancel asks the service, by URL, to stop. It then deletes any partial file and
            // closes the popup; the receiver stays registered until the service replies with
            // onCancelled.
            val broadcastIntent = Intent("CancelDownload")
            broadcastIntent.putExtra("url", Utils.getSunnahDbUrl(id_col))
            sendBroadcast(broadcastIntent)

            // delete downloaded file
            val databaseFile = File(Utils.getFilePathSunnahDb(this, HadithDb.getDbName(id_col)))
            if (databaseFile.exists()) {
                databaseFile.delete()
            }
            popup.dismiss()
        }

        // download service callbacks
        val receiver = object : BroadcastReceiver() {
            // Receives DownloadCallbacks broadcasts. The URL check drops callbacks that belong to
            // other downloads handled by the same service, such as ones added through AddToQueue.
            override fun onReceive(context: Context, intent: Intent) {

                val from = intent.getStringExtra("from")

                if (intent.getStringExtra("url") == Utils.getSunnahDbUrl(id_col)) {
                    when {
                        from == "downloadProgress" -> {
                            val progress = intent.getStringExtra("progress")
                            val timeLeftText = intent.getStringExtra("timeLeft")
                            // progress arrives as a string and is parsed with toInt, so it must be
                            // numeric and present. An empty timeLeft shows the loading text
                            // instead of a blank.
                            progressBar.progress = progress!!.toInt()
                            percentage.text = Utils.getLocaleString(this@HadithDetail, progress + "%")
                            if (timeLeftText!!.isEmpty()) {
                                timeLeft.text = resources.getString(R.string.loading)
                            } else {
                                timeLeft.text = timeLeftText
                            }
                        }
                        from == "downloadSuccess" -> {
                            // The receiver unregisters itself first, so no later broadcast reaches
                            // this popup. The version is stored so the next checkSunnahDb treats
                            // the file as current.
                            unregisterReceiver(this)
                            SettingsStore.setSunnahDbVersion(this@HadithDetail, id_col, Constants.sunnah_db_version)
                            popup.dismiss()
                            // loadData runs 500 ms after the popup closes. A Handler built with no
                            // Looper binds to the calling thread, which here is the main thread
                            // because onReceive runs there.
                            Handler().postDelayed({
                                loadData()
                            }, 500)
                        }
                        // On error the popup closes and the message is shown, but the activity
                        // stays without data until it is opened again.
                        from == "downloadError" -> {
                            val error = intent.getStringExtra("error")
                            LogUtil.loge("error: $error")
                            unregisterReceiver(this)
                            popup.dismiss()
                            showShortToast("Error: $error")
                        }
                        // A cancel only unregisters, since the cancel button has already dismissed
                        // the popup; no data is loaded.
                        from == "onCancelled" -> {
                            unregisterReceiver(this)
                        }
                    }
                }
            }
        }
        registerReceiver(receiver, IntentFilter("DownloadCallbacks"))
    }

    /**
     * Starts DownloadService with the URL and target path. If the service is already running, it
     * sends the pair in an AddToQueue broadcast instead of starting the service again.
     */
    fun startDownload(url: String, filePath: String) {
        if (!DownloadService.isRunning()) {
            val intent = Intent(this, DownloadService::class.java)
            intent.putExtra("url", url)
            intent.putExtra("filePath", filePath)
            // From Android O on, startForegroundService is used, and the started service must then
            // call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            // add to queue
            LogUtil.loge("service already running")
            val broadcastIntent = Intent("AddToQueue")
            broadcastIntent.putExtra("url", url)
            broadcastIntent.putExtra("filePath", filePath)
            sendBroadcast(broadcastIntent)
        }
    }

    /**
     * Each top-bar icon plays the click effect and then acts: open the drawer, finish, toggle
     * settings, toggle search, toggle the page grid, or show the database list.
     */
    private fun setClickListener() {

        findViewById<ImageView>(R.id.menu).setOnClickListener {
            val view = findViewById<ImageView>(R.id.menu)
            Utils.clickEffect(view)
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            val view = findViewById<ImageView>(R.id.back)
            Utils.clickEffect(view)
            finish()
        }

        findViewById<ImageView>(R.id.settings).setOnClickListener {
            val view = findViewById<ImageView>(R.id.settings)
            Utils.clickEffect(view)
            toggleHadithSettings()
        }

        findViewById<ImageView>(R.id.search).setOnClickListener {
            val view = findViewById<ImageView>(R.id.search)
            Utils.clickEffect(view)
            toggleSearchPanel()
        }

        findViewById<ImageView>(R.id.pages).setOnClickListener {
            val view = findViewById<ImageView>(R.id.pages)
            Utils.clickEffect(view)
            togglePages()
        }

        findViewById<ImageView>(R.id.database).setOnClickListener {
            val view = findViewById<ImageView>(R.id.database)
            Utils.clickEffect(view)
            openDatabasePopup()
        }

    }

    /**
     * Lists every collection from the index database whose file exists on disk, with its size and
     * version; collections that are not downloaded are left out, and the list is empty if none
     * are. It uses its own index helper, closed right after the read, and leaves indexDbHandler
     * untouched.
     */
    private fun openDatabasePopup() {
        val context: Context = this
        val dialog: Dialog = Utils.showCustomPopup(context, R.layout.database_popup, true)

        // get all db from index db
        val indexHandler = HadithIndexDbHelper(context)
        val allCollections = indexHandler.collections
        indexHandler.close()

        val dbList = arrayListOf<DbListModel>()
        for (model: DbCollectionModel in allCollections) {
            val databaseFile = File(Utils.getFilePathSunnahDb(context, HadithDb.getDbName(model.id_col)))
            if (databaseFile.exists()) {
                val collectionName = HadithDb.getDbName(model.id_col).toUpperCase()
                val dbSize = databaseFile.length() / (1024 * 1024).toDouble()
                // Formats to one decimal in the default locale, so 3,670,016 bytes shows as 3.5
                // followed by the mb string. The version column shows Constants.sunnah_db_version
                // on every row, not a per-file stored value.
                val dbSizeStr = String.format(Locale.getDefault(), "%.1f", dbSize) + " " + resources.getString(R.string.mb)
                val dbVersion = Utils.getLocaleString(context, Constants.sunnah_db_version.toString())
                val filePath = Utils.getFilePathSunnahDb(context, HadithDb.getDbName(model.id_col))
                dbList.add(DbListModel(collectionName, dbSizeStr, dbVersion, filePath))
            }
        }

        val listView = dialog.findViewById<ListView>(R.id.listview)
        val dbListAdapter = DbListAdapter(context, dbList)
        listView.adapter = dbListAdapter

        val back = dialog.findViewById<ImageView>(R.id.back)
        val main = dialog.findViewById<ViewGroup>(R.id.main)

        main.background = Utils.getDialogBorder(context)
        Utils.setTintColor(context, back)

        back.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Always queries the database again on a new background task, unlike reloadData.
     */
    fun loadData() {
        LoadDataAsync().execute()
    }

    /**
     * Rebuilds the pager from the list already in memory to skip the query; only when nothing has
     * been loaded does it fall back to a full load.
     */
    fun reloadData() {
        if (hadithModels.size > 0) {
            hadithPagerAdapter = HadithPagerAdapter(supportFragmentManager, hadithModels)
            val pager = findViewById<RtlViewPager>(R.id.viewPager)
            pager.adapter = hadithPagerAdapter
        } else {
            LoadDataAsync().execute()
        }
    }

    /**
     * Shows progress, reads all hadiths for id_col and id_book off the main thread, then replaces
     * the pager adapter on the main thread. The result string is unused and always null.
     */
    inner class LoadDataAsync : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        override fun doInBackground(vararg strings: String): String? {

            // Each run opens a new helper for this collection's database file and stores it in
            // dbHandler.
            dbHandler = HadithDbHelper(this@HadithDetail, HadithDb.getDbName(id_col))
            hadithModels = dbHandler!!.getAllHadith(id_col, id_book)

            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            hideProgress()

            // load fragments
            hadithPagerAdapter = HadithPagerAdapter(supportFragmentManager, hadithModels)
            val pager = findViewById<RtlViewPager>(R.id.viewPager)
            pager.adapter = hadithPagerAdapter
        }
    }

    /**
     * The null check skips layouts that have no pages panel. Showing the grid hides the hadith
     * pages and rebuilds the grid; hiding the grid shows the pages again.
     */
    private fun togglePages() {
        if (findViewById<LinearLayout>(R.id.pagesPanel) == null) {
            return
        }
        if (findViewById<LinearLayout>(R.id.pagesPanel).isShown) {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.hadithPanel).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.hadithPanel).visibility = View.GONE
            loadPages()
        }
    }

    private fun loadPages() {
        val context: Context = this

        // The grid gets one cell per loaded hadith, so grid position n maps to pager page n.
        pagesAdapter = PagesAdapter(context, hadithModels.size)
        val gridView = findViewById<GridView>(R.id.gridView)
        gridView.adapter = pagesAdapter
        findViewById<GridView>(R.id.gridView).columnWidth = Utils.convertDpToPixel(120F, context).toInt()

        // click listener for pages
        findViewById<GridView>(R.id.gridView).onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
            togglePages()
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(position, true)
        }
    }

    /**
     * Opening search also hides the settings panel and clears settingsMenuOpen, so only one panel
     * shows inside the shared topMenu and testView containers. Closing hides those containers as
     * well.
     */
    private fun toggleSearchPanel() {
        if (searchMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.searchPanel).visibility = View.GONE
            searchMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.searchPanel).visibility = View.VISIBLE
            findViewById<View>(R.id.hadithSettings).visibility = View.GONE
            searchMenuOpen = true
            settingsMenuOpen = false
        }
    }

    /**
     * Mirrors toggleSearchPanel. Each opening reads every setting from SettingsStore into the
     * controls again, so they match the stored values.
     */
    private fun toggleHadithSettings() {
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.hadithSettings).visibility = View.GONE
            settingsMenuOpen = false
        }
        else {

            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.hadithSettings).visibility = View.VISIBLE
            findViewById<View>(R.id.searchPanel).visibility = View.GONE
            settingsMenuOpen = true
            searchMenuOpen = false

            // load hadith translation settings
            loadFontEngTranslation()

            // load hadith font settings
            loadFontSizeSettings()
            loadFontNameSettings()
            loadFontLineSpaceSettings()
            loadFontBoldSettings()
            loadFontDiacriticsSettings()
        }
    }

    /**
     * The listener is removed before isChecked is set, so syncing the switch to the stored value
     * neither saves nor refreshes. The new listener refreshes only when the value actually differs
     * from what is stored.
     */
    private fun loadFontEngTranslation() {
        findViewById<SwitchCompat>(R.id.englishTrans).setOnCheckedChangeListener(null)
        val context: Context = this
        if (SettingsStore.isHadithEngTranslation1(context)) {
            findViewById<SwitchCompat>(R.id.englishTrans).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.englishTrans).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.englishTrans).setOnCheckedChangeListener { buttonView, isChecked ->
            Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.englishTrans))
            if (SettingsStore.isHadithEngTranslation1(this@HadithDetail) != isChecked) {
                SettingsStore.setHadithEngTranslation1(this@HadithDetail, isChecked)
                // refresh content (so that we don't need to reload db)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.englishTrans))
    }

    /**
     * The seekbar value is set before the listener is attached, so restoring it saves nothing.
     * While dragging, each step is saved, but the fragments refresh only once, on release.
     */
    private fun loadFontLineSpaceSettings() {
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).progress = SettingsStore.getHadithLineSpacing1(this@HadithDetail).toInt()
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                SettingsStore.setHadithLineSpacing1(this@HadithDetail, i.toString())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshScreen()
            }
        })
    }

    /**
     * Same detach, sync and compare pattern as the translation switch, applied to the diacritics
     * setting.
     */
    private fun loadFontDiacriticsSettings() {
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener(null)
        val context: Context = this
        if (SettingsStore.getHadithFontDiacritics1(this@HadithDetail)) {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener { buttonView, isChecked ->
            Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.fontDiacritics))
            if (SettingsStore.getHadithFontDiacritics1(this@HadithDetail) != isChecked) {
                SettingsStore.setHadithFontDiacritics1(this@HadithDetail, isChecked)
                // refresh content (so that we don't need to reload db)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.fontDiacritics))
    }

    /**
     * The stored value is a spinner position kept as a string and parsed with toInt for
     * setSelection.
     */
    private fun loadFontNameSettings() {
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = null
        findViewById<Spinner>(R.id.fontName).setSelection(SettingsStore.getHadithFontName1(this@HadithDetail).toInt())
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, selectedId: Long) {

                Utils.rotateSpinner(view)

                val oldFont = SettingsStore.getHadithFontName1(this@HadithDetail)
                // A Spinner can report the restored position to the new listener after layout;
                // this check returns in that case, so no save or refresh follows.
                if (oldFont == position.toString()) {
                    return
                }
                SettingsStore.setHadithFontName1(this@HadithDetail, position.toString())

                // refresh content (so that we don't need to reload db)
                refreshScreen()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Same detach-then-sync pattern as the other switches, but this listener saves and refreshes
     * on every change without comparing to the stored value.
     */
    private fun loadFontBoldSettings() {
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)
        val context: Context = this
        if (SettingsStore.getHadithFontBold1(this@HadithDetail)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener { buttonView, isChecked ->
            Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.fontBold))
            SettingsStore.setHadithFontBold1(this@HadithDetail, isChecked)
            // refresh content (so that we don't need to reload db)
            refreshScreen()
        }
        Utils.setSwitchStyle(context, findViewById<SwitchCompat>(R.id.fontBold))
    }

    /**
     * The size is stored as a string and parsed on each tap. Plus adds 1; minus subtracts 1 but
     * never goes below 10, so 11 becomes 10 and 10 stays 10.
     */
    private fun loadFontSizeSettings() {
        val context: Context = this
        findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(context, SettingsStore.getHadithFontSize1(context))
        findViewById<ImageView>(R.id.fontPlus).setOnClickListener {
            val view = findViewById<ImageView>(R.id.fontPlus)
            Utils.clickEffect(view)
            var size = SettingsStore.getHadithFontSize1(this@HadithDetail).toInt()
            size += 1
            SettingsStore.setHadithFontSize1(this@HadithDetail, size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@HadithDetail, size.toString())
            refreshScreen()
        }
        findViewById<ImageView>(R.id.fontMinus).setOnClickListener {
            val view = findViewById<ImageView>(R.id.fontMinus)
            Utils.clickEffect(view)
            var size = SettingsStore.getHadithFontSize1(this@HadithDetail).toInt()
            size--
            if (size < 10) {
                size = 10
            }
            SettingsStore.setHadithFontSize1(this@HadithDetail, size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@HadithDetail, size.toString())
            refreshScreen()
        }
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            val view = findViewById<RelativeLayout>(R.id.reset)
            Utils.clickEffect(view)
            // Writes the default size, then reads it back for display, so the label shows exactly
            // what SettingsStore now holds.
            SettingsStore.setHadithFontSize1(this@HadithDetail, SettingsStore.defaultFontSize)
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@HadithDetail, SettingsStore.getHadithFontSize1(this@HadithDetail))
            refreshScreen()
        }
    }

    /**
     * Asks each registered HadithFrag to redraw from the current settings without touching the
     * database. Before the first load there is no adapter, so nothing happens.
     */
    private fun refreshScreen() {
        if (hadithPagerAdapter != null) {
            for (i in 0 until registeredFragments.size()) {
                val key = registeredFragments.keyAt(i)
                val fragment = registeredFragments.get(key)

                if (fragment != null) {
                    (fragment as HadithFrag).refreshContent()
                }
            }
        }
    }

    /**
     * Like the other navigation methods, this does nothing until data has loaded with at least one
     * hadith.
     */
    fun moveToFirst() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(0, true)
        }
    }

    fun moveToPrevious() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            // From page 0 the target -1 is raised to 0, so the pager stays where it is.
            var position = findViewById<RtlViewPager>(R.id.viewPager).currentItem - 1
            if (position < 0) {
                position = 0
            }
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(position, true)
        }
    }

    fun moveToNext() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            var position = findViewById<RtlViewPager>(R.id.viewPager).currentItem + 1
            // With 7 hadiths, from page 6 the target 7 is lowered to 6, the last page.
            if (position > hadithModels.size - 1) {
                position = hadithModels.size - 1
            }
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(position, true)
        }
    }

    fun moveToLast() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            findViewById<RtlViewPager>(R.id.viewPager).setCurrentItem(hadithModels.size - 1, true)
        }
    }

    /**
     * Uses the same toggle, so calling it while the grid is showing closes the grid.
     */
    fun openPages() {
        togglePages()
    }

    /**
     * Closes whichever database helpers were created; either may still be null if loading never
     * ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (indexDbHandler != null) indexDbHandler!!.close()
        if (dbHandler != null) dbHandler!!.close()
    }

}
