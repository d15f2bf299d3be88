/*
 * Searches one hadith collection's local database for a keyword and shows each match as a page in
 * a ViewPager. onCreate reads the collection id and keyword from the intent, then checkSunnahDb
 * decides whether the database file can be used or must first be fetched through DownloadService;
 * download progress and results come back as "DownloadCallbacks" broadcasts. Once the file is
 * usable, loadData runs LoadDataAsync, which fills hadithModels off the main thread and installs a
 * HadithSearchPagerAdapter. hadithModels is shared by the pager, the page grid and the moveTo
 * methods. The settings panel writes to SettingsStore and calls refreshScreen so the fragments in
 * registeredFragments redraw.
 */
package com.valnozo.hadith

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
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.valnozo.Audio.DownloadService
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.hadith.adapter.DbListAdapter
import com.valnozo.hadith.adapter.HadithSearchPagerAdapter
import com.valnozo.hadith.adapter.PagesAdapter
import com.valnozo.hadith.database.HadithDb
import com.valnozo.hadith.database.HadithDbHelper
import com.valnozo.hadith.database.HadithIndexDbHelper
import com.valnozo.hadith.fragment.HadithSearchFrag
import com.valnozo.hadith.model.DbHadithModel
import com.valnozo.hadith.model.DbListModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

import kotlinx.android.synthetic.main.activity_hadith_search.*

import java.io.File
import java.util.Locale

class HadithSearch : BaseActivity() {
    /**
     * Collection identifier; it picks the database file name, the download URL and the stored
     * version key.
     */
    var id_col = ""
    var id_book = 0
    /**
     * Search term: taken from the intent with diacritics stripped, later replaced with the text
     * typed into the search box.
     */
    var keyword: String = ""
    /**
     * Created again on every LoadDataAsync run and closed in onDestroy.
     */
    var dbHandler: HadithDbHelper? = null
    var indexDbHandler : HadithIndexDbHelper? = null
    var hadithPagerAdapter: HadithSearchPagerAdapter? = null
    /**
     * Results of the last search; its size bounds the pager, the page grid and every moveTo
     * method.
     */
    var hadithModels = arrayListOf<DbHadithModel>()
    var pagesAdapter: PagesAdapter? = null
    /**
     * searchMenuOpen and settingsMenuOpen are kept so that at most one of the two top-menu panels
     * is open.
     */
    var searchMenuOpen = false
    var settingsMenuOpen = false
    /**
     * refreshScreen walks this array and casts every non-null entry to HadithSearchFrag.
     */
    val registeredFragments = SparseArray<Fragment>()

    /**
     * Reapplies the stored language, the frame paddings and the ad after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.setLocale(this@HadithSearch, SettingsStore.getLanguage(this))
        Utils.setFramePaddings(this, main)
        loadAdmobAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        replaceContentLayout(R.layout.activity_hadith_search)
        Utils.setFramePaddings(this, main)
        // The caller must supply the id_col and keyword extras; if either is missing, the String
        // cast throws.
        id_col = intent.getStringExtra("id_col") as String
        id_book = intent.getIntExtra("id_book", 0)
        keyword = intent.getStringExtra("keyword") as String
        themeSettings()

        indexDbHandler = HadithIndexDbHelper(this)
        // Only the keyword from the intent is stripped here; text typed into the search box is
        // used as typed.
        keyword = Utils.getArabicWithoutDiacritics(keyword)
        setClickListener()
        // The first search also goes through the database check, so nothing is queried before the
        // file is present and current.
        checkSunnahDb()

        // On the IME search action with non-empty text, this hides the keyboard, closes the panel
        // and runs the same database check before searching. Returning true consumes the action;
        // returning false leaves an empty query to the default handling.
        searchText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchText.text.toString().isNotEmpty()) {
                    Utils.hideKeyboard(this@HadithSearch)
                    toggleSearchPanel()
                    // perform search
                    keyword = searchText.text.toString()
                    checkSunnahDb()
                    return@OnEditorActionListener true
                } else {
                    return@OnEditorActionListener false
                }
            }
            false
        })

    }

    /**
     * Applies theme tints to the toolbar and settings icons, builds themed backgrounds, and fills
     * the font spinner from the fontNamesTafsir array.
     */
    private fun themeSettings() {
        Utils.setTintColor(this, menu)
        Utils.setTintColor(this, back)
        Utils.setTintColor(this, search)
        Utils.setTintColor(this, database)
        Utils.setTintColor(this, pages)
        Utils.setTintColor(this, settings)
        Utils.setTintColor(this, fontMinus)
        Utils.setTintColor(this, fontPlus)
        Utils.setTintColor(this, resetImg)

        fontMinus.background = Utils.getTintCircle(this)
        fontPlus.background = Utils.getTintCircle(this)
        reset.background = Utils.getTintCircle(this)
        topMenu.background = Utils.getTopMenu(this)
        lineSpacingSeekbar.thumb = Utils.getThumb(this)

        val fontNames = resources.getStringArray(R.array.fontNamesTafsir)
        Utils.setTintSpinner(this, fontNames, fontName, fontNameParent)
    }

    /**
     * There are three outcomes. A missing file, or one whose stored version differs from
     * Constants.sunnah_db_version, leads to a download; an outdated file is deleted first. A
     * present, current file loads only if its size is not zero. For example, 0 bytes gives
     * 0/1048576.0 = 0.0, so the text is "0.0mb" and a download is shown; 5,242,880 bytes gives
     * "5.0mb" and loadData runs.
     */
    private fun checkSunnahDb() {

        var file = File(Utils.getFilePathSunnahDb(this, HadithDb.getDbName(id_col)))
        if(file.exists()){
            LogUtil.loge("database exists")
            val length = file.length()
            val length_in_mb = length/(1024*1024).toDouble()
            val db_file_size = length_in_mb.toString() + "mb"

            val localDbVersion = SettingsStore.getSunnahDbVersion(this, id_col)
            if(localDbVersion != Constants.sunnah_db_version){
                LogUtil.loge("upgrade database")
                file.delete()
                showDownloadPopup()
            }else {
                if (db_file_size == "0.0mb") {
                    file.delete()
                    showDownloadPopup()
                } else {
                     loadData()
                }
            }
        }else{
            LogUtil.loge("database does not exist")
            showDownloadPopup()
        }
    }

    /**
     * Builds the download dialog and, when online, starts the download at once. The Download
     * button is hidden, so the user can only watch or cancel.
     */
    private fun showDownloadPopup() {
        val dialog = Utils.showCustomPopup(this, R.layout.database_download_popup, false)
        val title = dialog.findViewById<TextView>(R.id.title)
        val downloadPanel = dialog.findViewById<ViewGroup>(R.id.downloadPanel)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.downloadProgress)
        val progressValue = dialog.findViewById<TextView>(R.id.percentage)
        val timeLeft = dialog.findViewById<TextView>(R.id.timeLeft)
        val download = dialog.findViewById<Button>(R.id.download)
        val cancel = dialog.findViewById<Button>(R.id.cancelDownload)
        val mainLayout = dialog.findViewById<ViewGroup>(R.id.popUp)

        mainLayout.background = Utils.getDialogBorder(this)
        progressBar.progressDrawable = Utils.getRoundProgress(this)
        download.background = Utils.getRoundButton(this)
        cancel.background = Utils.getRoundButton(this)

        // Without a connection, the dialog is dismissed right away and only a toast is shown.
        if(!Utils.isInternetOn(this)){
            dialog.dismiss()
            showShortToast(resources.getString(R.string.no_internet))
            return
        }else{
            title.text = resources.getString(R.string.downloading1) + " \"" + id_col + "\" " + resources.getString(R.string.downloading2)
            download.visibility = View.GONE
            downloadPanel.visibility = View.VISIBLE
            cancel.visibility = View.VISIBLE
            startDownload(Utils.getSunnahDbUrl(id_col), Utils.getFilePathSunnahDb(this, HadithDb.getDbName(id_col)))
        }

        // Cancel broadcasts the URL so the service can stop that download. It also deletes the
        // partial file, so the next check sees no file.
        cancel.setOnClickListener {
            val intent = Intent("CancelDownload")
            intent.putExtra("url", Utils.getSunnahDbUrl(id_col))
            sendBroadcast(intent)
            val file = File(Utils.getFilePathSunnahDb(this, HadithDb.getDbName(id_col)))
            if(file.exists()){
                file.delete()
            }
            dialog.dismiss()
        }

        // Registered NOT_EXPORTED, so only broadcasts from this app reach it. Each callback is
        // matched on URL, so broadcasts for other downloads are ignored.
        ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                val from = intent.getStringExtra("from")
                val url = intent.getStringExtra("url")

                if(url == Utils.getSunnahDbUrl(id_col)){
                    if (from == "downloadProgress") {
                        val progress = intent.getStringExtra("progress")
                        val timeLeftText = intent.getStringExtra("timeLeft")

                        // Progress arrives as a string extra and is parsed to an int for the bar.
                        progressBar.progress = Integer.parseInt(progress!!)
                        progressValue.text = Utils.getLocaleString(this@HadithSearch, "$progress%")

                        // An empty time-left value shows the loading text instead of a blank
                        // label.
                        if (timeLeftText!!.isEmpty()) {
                            timeLeft.text = resources.getString(R.string.loading)
                        } else {
                            timeLeft.text = timeLeftText
                        }

                    }else if (from == "downloadSuccess") {
                        // On success, the receiver unregisters itself. Storing the current version
                        // makes the next checkSunnahDb accept the file without downloading.
                        unregisterReceiver(this)
                        SettingsStore.setSunnahDbVersion(
                            this@HadithSearch,
                            id_col,
                            Constants.sunnah_db_version
                        )
                        dialog.dismiss()

                        // Data loads 500 ms after the dialog is dismissed, on the main thread.
                        Handler().postDelayed({
                            loadData()

                        }, 500)

                    }else if (from == "downloadError") {
                        val error = intent.getStringExtra("error")
                        LogUtil.loge("error: $error")
                        unregisterReceiver(this)
                        dialog.dismiss()
                        showShortToast("Error: $error")

                    }else if(from == "onCancelled"){
                        // On cancellation, the receiver only unregisters; the dialog was already
                        // dismissed by the Cancel handler.
                        unregisterReceiver(this)
                    }
                }
            }
        }, IntentFilter("DownloadCallbacks"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Starts DownloadService if it is not running, as a foreground service on API 26 and above.
     * Otherwise it sends the URL and path in an "AddToQueue" broadcast, so the running service
     * handles this download.
     */
    fun startDownload(url: String, filePath: String) {
        if (!DownloadService.isRunning()) {
            val intent = Intent(this, DownloadService::class.java)
            intent.putExtra("url", url)
            intent.putExtra("filePath", filePath)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            LogUtil.loge("service already running")
            val intent = Intent("AddToQueue")
            intent.putExtra("url", url)
            intent.putExtra("filePath", filePath)
            sendBroadcast(intent)
        }
    }

    private fun setClickListener() {
        menu.setOnClickListener {
            Utils.clickEffect(menu)
            drawerToggle()
        }
        back.setOnClickListener {
            Utils.clickEffect(back)
            finish()
        }
        settings.setOnClickListener {
            Utils.clickEffect(settings)
            toggleHadithSettings()
        }

        search.setOnClickListener {
            Utils.clickEffect(search)
            toggleSearchPanel()
        }

        pages.setOnClickListener {
            Utils.clickEffect(pages)
            togglePages()
        }
        database.setOnClickListener {
            Utils.clickEffect(database)
            openDatabasePopup()
        }
    }

    /**
     * Lists only the collections whose database files exist on disk. Each row shows the uppercase
     * file name, the size in megabytes to one decimal and Constants.sunnah_db_version.
     */
    private fun openDatabasePopup() {

        val dialog = Utils.showCustomPopup(this, R.layout.database_popup, true)
        val dbList = indexDbHandler!!.collections
        val dbListItems = arrayListOf<DbListModel>()
        var file : File?
        var name = ""
        var size = ""
        var version = ""
        var filePath = ""

        for(db in dbList){
            file = File(Utils.getFilePathSunnahDb(this, HadithDb.getDbName(db.id_col)))
            if(file.exists()) {
                name = HadithDb.getDbName(db.id_col).uppercase(Locale.getDefault())
                // Example: 3,670,016 bytes / 1,048,576 = 3.5, formatted as "3.5" followed by the
                // mb string.
                size = String.format(Locale.getDefault(), "%.1f", file.length() / (1024 * 1024).toDouble())
                size += " " + resources.getString(R.string.mb)
                version = Utils.getLocaleString(this, Constants.sunnah_db_version.toString())
                filePath = Utils.getFilePathSunnahDb(this, HadithDb.getDbName(db.id_col))
                dbListItems.add(DbListModel(name, size, version, filePath))
            }
        }

        val listView = dialog.findViewById<ListView>(R.id.listview)
        val listAdapter = DbListAdapter(this, dbListItems)
        listView.adapter = listAdapter

        val cancel = dialog.findViewById<ImageView>(R.id.back)
        val popUpLayout = dialog.findViewById<ViewGroup>(R.id.popUp)
        popUpLayout.background = Utils.getDialogBorder(this)
        Utils.setTintColor(this, cancel)
        cancel.setOnClickListener {
            dialog.dismiss() }
    }

    /**
     * Always runs a fresh query through LoadDataAsync.
     */
    fun loadData() {
        LoadDataAsync().execute()
    }

    /**
     * Reuses the results already held when there are any and only rebuilds the adapter. With no
     * results, it queries again.
     */
    fun reloadData() {
        if(hadithModels.size > 0){
            hadithPagerAdapter = HadithSearchPagerAdapter(supportFragmentManager, hadithModels)
            viewPager!!.adapter = hadithPagerAdapter
        }else{
            LoadDataAsync().execute()
        }
    }

    /**
     * Runs the search in the background and installs the results on the main thread.
     */
    inner class LoadDataAsync : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        /**
         * A new helper is opened on each run and assigned to dbHandler. hadithModels is replaced
         * by the query result rather than appended to.
         */
        override fun doInBackground(vararg params: String): String? {
            dbHandler = HadithDbHelper(this@HadithSearch, HadithDb.getDbName(id_col))
            hadithModels = dbHandler!!.getSearchHadith(keyword)
            return null
        }

        /**
         * The adapter is set even with zero results, which leaves the pager empty; a toast then
         * reports that nothing was found.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            hideProgress()

            hadithPagerAdapter = HadithSearchPagerAdapter(supportFragmentManager, hadithModels)
            viewPager!!.adapter = hadithPagerAdapter

            if(hadithModels.size == 0){
                showShortToast(resources.getString(R.string.search_error))
            }
        }
    }

    /**
     * Swaps between the page grid and the hadith panel. The grid is rebuilt only when it is
     * opened, so it matches the current hadithModels.
     */
    private fun togglePages() {
        if (pagesPanel!!.isShown) {
            pagesPanel!!.visibility = View.GONE
            hadithPanel!!.visibility = View.VISIBLE
        } else {
            pagesPanel!!.visibility = View.VISIBLE
            hadithPanel!!.visibility = View.GONE
            loadPages()
        }
    }

    /**
     * Shows one cell per result, so a grid position equals a pager index. Tapping a cell closes
     * the grid and scrolls the pager to that index.
     */
    private fun loadPages() {
        pagesAdapter = PagesAdapter(this, hadithModels.size)
        gridView!!.adapter = pagesAdapter
        gridView!!.columnWidth = Utils.convertDpToPixel(120F, this).toInt()
        gridView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                togglePages()
                viewPager!!.setCurrentItem(position, true)
            }
        }
    }

    /**
     * Opening the search panel hides the settings panel and clears its flag. Closing hides the
     * whole top menu.
     */
    private fun toggleSearchPanel() {
        if(searchMenuOpen) {
                topMenu.visibility = View.GONE
                testView.visibility = View.GONE
                searchPanel.visibility = View.GONE
                searchMenuOpen = false
            } else{
                topMenu.visibility = View.VISIBLE
                testView.visibility = View.VISIBLE
                searchPanel.visibility = View.VISIBLE
                hadithSettings.visibility = View.GONE
                searchMenuOpen = true
                settingsMenuOpen = false
            }
    }

    /**
     * Opening the settings panel hides search and rebinds every control from SettingsStore, so
     * each one shows the stored value.
     */
    private fun toggleHadithSettings() {
        if(settingsMenuOpen) {
                topMenu.visibility = View.GONE
                testView.visibility = View.GONE
                hadithSettings.visibility = View.GONE
                settingsMenuOpen = false
            } else{
                topMenu.visibility = View.VISIBLE
                testView.visibility = View.VISIBLE
                hadithSettings.visibility = View.VISIBLE
                searchPanel.visibility = View.GONE
                settingsMenuOpen = true
                searchMenuOpen = false
                loadFontEngTranslation()
                loadFontSizeSettings()
                loadFontNameSettings()
                loadFontLineSpaceSettings()
                loadFontBoldSettings()
                loadFontDiacriticsSettings()
            }
    }

    /**
     * The listener is removed before isChecked is set, so showing the stored value does not write
     * or refresh. Afterwards, a write and refresh happen only when the checked state differs from
     * the stored one.
     */
    private fun loadFontEngTranslation(){
        englishTrans.setOnCheckedChangeListener(null)
        if(SettingsStore.isHadithEngTranslation1(this)){
            englishTrans.isChecked = true
        }else{
            englishTrans.isChecked = false
        }

        englishTrans.setOnCheckedChangeListener { compoundButton, checked ->
            Utils.setSwitchStyle(this, englishTrans)
            if(SettingsStore.isHadithEngTranslation1(this) != checked) {
                SettingsStore.setHadithEngTranslation1(this, checked)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(this,englishTrans)
    }

    /**
     * The seek bar position comes from the stored string. Each change is saved while dragging, but
     * fragments refresh only when the thumb is released.
     */
    private fun loadFontLineSpaceSettings(){

        lineSpacingSeekbar.progress = Integer.parseInt(SettingsStore.getHadithLineSpacing1(this))

        lineSpacingSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                SettingsStore.setHadithLineSpacing1(this@HadithSearch, progress.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshScreen()
            }
        })
    }

    /**
     * Same pattern as the translation switch: detach, show the stored value, reattach, and save
     * and refresh only on a real change.
     */
    private fun loadFontDiacriticsSettings(){
        fontDiacritics.setOnCheckedChangeListener(null)
        if(SettingsStore.getHadithFontDiacritics1(this)){
            fontDiacritics.isChecked = true
        }else{
            fontDiacritics.isChecked = false
        }

        fontDiacritics.setOnCheckedChangeListener { compoundButton, checked ->
            Utils.setSwitchStyle(this, fontDiacritics)
            if(SettingsStore.getHadithFontDiacritics1(this) != checked) {
                SettingsStore.setHadithFontDiacritics1(this, checked)
                refreshScreen()
            }
        }
        Utils.setSwitchStyle(this, fontDiacritics)
    }

    /**
     * The selected index is stored as a string. Selecting the already stored index returns early,
     * so only a new font triggers a save and refresh.
     */
    private fun loadFontNameSettings(){
        fontName.onItemSelectedListener = null
        fontName.setSelection(Integer.parseInt(SettingsStore.getHadithFontName1(this)))

        fontName.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                Utils.rotateSpinner(view)
                if (SettingsStore.getHadithFontName1(this@HadithSearch) == i.toString()) return
                SettingsStore.setHadithFontName1(this@HadithSearch, i.toString())
                refreshScreen()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * The listener is detached while the stored value is applied. Unlike the other switches, every
     * later toggle saves and refreshes without comparing first.
     */
    private fun loadFontBoldSettings(){
        fontBold.setOnCheckedChangeListener(null)
        if(SettingsStore.getHadithFontBold1(this)){
            fontBold.isChecked = true
        }else{
            fontBold.isChecked = false
        }

        fontBold.setOnCheckedChangeListener { compoundButton, checked ->
            Utils.setSwitchStyle(this, fontBold)
            SettingsStore.setHadithFontBold1(this, checked)
            refreshScreen()
        }
        Utils.setSwitchStyle(this, fontBold)
    }

    /**
     * Plus has no upper bound. Minus never goes below 10, so a stored 10 becomes 9 and is clamped
     * back to 10. Reset writes SettingsStore's default and shows it.
     */
    private fun loadFontSizeSettings(){
        // load font size
        fontSize.text = Utils.getLocaleString(this, SettingsStore.getHadithFontSize1(this) )
        fontPlus.setOnClickListener {
            Utils.clickEffect(fontPlus)
            var fontSize = Integer.parseInt(SettingsStore.getHadithFontSize1(this)) + 1
            SettingsStore.setHadithFontSize1(this, fontSize.toString())
            this.fontSize.text = Utils.getLocaleString(this, fontSize.toString())
            refreshScreen()
        }
        fontMinus.setOnClickListener {
            Utils.clickEffect(fontMinus)
            var fontSize = Integer.parseInt(SettingsStore.getHadithFontSize1(this)) - 1
            if (fontSize < 10) fontSize = 10
            SettingsStore.setHadithFontSize1(this, fontSize.toString())
            this.fontSize.text = Utils.getLocaleString(this, fontSize.toString())
            refreshScreen()
        }

        reset.setOnClickListener {
            Utils.clickEffect(reset)
            SettingsStore.setHadithFontSize1(this, SettingsStore.defaultFontSize)
            fontSize.text = Utils.getLocaleString(this, SettingsStore.getHadithFontSize1(this))
            refreshScreen()
        }
    }

    /**
     * Does nothing until a pager adapter exists. Then every registered fragment is told to redraw
     * with the new settings.
     */
    private fun refreshScreen() {
        if (hadithPagerAdapter != null) {
            for (i in 0 until registeredFragments.size()) {
                val key = registeredFragments.keyAt(i)
                val fragment = registeredFragments.get(key)
                if (fragment != null) {
                    (fragment as HadithSearchFrag).refreshContent()
                }
            }
        }
    }

    /**
     * Each moveTo method does nothing until an adapter exists and there is at least one result.
     */
    fun moveToFirst() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            viewPager!!.setCurrentItem(0, true)
        }
    }

    fun moveToPrevious() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            // Example: at page 0, previous gives -1, which is clamped to 0.
            var pos = viewPager!!.currentItem - 1
            if (pos < 0) pos = 0
            viewPager!!.setCurrentItem(pos, true)
        }
    }

    fun moveToNext() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            // Example: with 5 results at page 4, next gives 5, which is clamped to 4, the last
            // index.
            var pos = viewPager!!.currentItem + 1
            if (pos > hadithModels.size - 1) pos = hadithModels.size - 1
            viewPager!!.setCurrentItem(pos, true)
        }
    }

    fun moveToLast() {
        if (hadithPagerAdapter != null && hadithModels.size > 0) {
            // Jumps to the last index, hadithModels.size - 1.
            viewPager!!.setCurrentItem(hadithModels.size - 1, true)
        }
    }


    /**
     * A public entry point that toggles the page grid the same way the pages button does.
     */
    fun openPages() {
        togglePages()
    }

    /**
     * Closes whichever database helpers were created; dbHandler stays null if no search ever ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(indexDbHandler != null)
            indexDbHandler!!.close()
        if(dbHandler != null)
            dbHandler!!.close()
    }
}
