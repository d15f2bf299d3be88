/*
 * Shows the dreams that match a letter or keyword taken from the launching intent, split into
 * pages inside a view pager. onCreate reads the extras and starts LoadDataAsync. That task builds
 * a comma list of the switched-on book ids for the chosen language, queries DreamsDbHelper off the
 * main thread and stores the result in the shared dreamModels list. It then installs a
 * DreamsListPagerAdapter sized by totalPages. pageNo, getPageModels and getPosition slice that
 * list per page, and the navigation methods and page grid move the pager. The settings panel saves
 * font choices to SettingsStore and asks every fragment in registeredFragments to redraw.
 */
package com.valnozo.dreams

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.dreams.adapter.DreamsListPagerAdapter
import com.valnozo.dreams.database.DreamsDbHelper
import com.valnozo.dreams.fragment.DreamsListF
import com.valnozo.dreams.model.DreamModel
import com.valnozo.hadith.adapter.PagesAdapter
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class DreamsList : BaseActivity() {
    // util for db operations
    var dbHandler: DreamsDbHelper? = null

    // pager adapter for the dream pages
    var pagerAdapter: DreamsListPagerAdapter? = null
    /**
     * Adapter for the page-number grid, rebuilt with the current totalPages each time loadPages
     * runs.
     */
    var pagesAdapter: PagesAdapter? = null

    // selected language for chapters and topic
    // 1=> arabic, 2=> english
    var isLetter = true
    /**
     * Letter or keyword from the launching intent, used as the query term and shown in the title.
     */
    var term = ""
    var language = 1
    /**
     * Whole query result, replaced on the background thread and read by the paging helpers, which
     * slice it per page.
     */
    var dreamModels = ArrayList<DreamModel>()
    /**
     * One-based current page, so the pager index is pageNo - 1.
     */
    var pageNo = 1

    // this is important for auto refresh all fragments
    // when settings changed for font
    val registeredFragments = SparseArray<Fragment>()

    // menu
    var settingsMenuOpen = false
    /**
     * Closes this screen when a "BackToDreams" broadcast arrives. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val backToDreamsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.loge("BackToDreams")
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Applies the stored app language again after a configuration change, then calls
        // loadAdmobAd once more.
        LocaleHelper.setLocale(this, SettingsStore.getLanguage(this))
        loadAdmobAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_dreams_list)
        themeSettings()
        // The helper must exist before loadData, because the background query dereferences it with
        // !!.
        dbHandler = DreamsDbHelper(this)

        // get data from parent activity
        if (intent.hasExtra("letter")) {
            term = intent.getStringExtra("letter")
            isLetter = true
        } else if (intent.hasExtra("keyword")) {
            term = intent.getStringExtra("keyword")
            isLetter = false
        }
        // A missing "selectedLanguage" extra defaults to 1, the Arabic branch of the book filter.
        language = intent.getIntExtra("selectedLanguage", 1)
        val bookNameTxt = findViewById<TextView>(R.id.titleTxt)
        bookNameTxt.setText(resources.getString(R.string.dreamof) + " \"" + term + "\"")
        loadData()
        registerReceiver(backToDreamsReceiver, IntentFilter("BackToDreams"))
        setClickListeners()
    }

    /**
     * Tints the toolbar and font-control icons, gives the font buttons, reset button and top menu
     * their themed backgrounds, and fills the font-name spinner from the fontNamesTafsir array.
     */
    private fun themeSettings() {
        val context = this@DreamsList
        Utils.setTintColor(context, findViewById(R.id.menu))
        Utils.setTintColor(context, findViewById(R.id.back))
        Utils.setTintColor(context, findViewById(R.id.settings))
        Utils.setTintColor(context, findViewById(R.id.pages))
        Utils.setTintColor(context, findViewById(R.id.fontMinus))
        Utils.setTintColor(context, findViewById(R.id.fontPlus))
        Utils.setTintColor(context, findViewById(R.id.resetImg))
        findViewById<ImageView>(R.id.fontMinus).background = Utils.getTintCircle(context)
        findViewById<ImageView>(R.id.fontPlus).background = Utils.getTintCircle(context)
        findViewById<RelativeLayout>(R.id.reset).background = Utils.getTintCircle(context)
        findViewById<LinearLayout>(R.id.topMenu).background = Utils.getTopMenu(context)

        // font names
        val fontNames = resources.getStringArray(R.array.fontNamesTafsir)
        val spinner = findViewById<Spinner>(R.id.fontName)
        val fontNameParent = findViewById<RelativeLayout>(R.id.fontNameParent)
        Utils.setTintSpinner(context, fontNames, spinner, fontNameParent)
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
     * worker thread. The page adapter is therefore only built after dreamModels has been filled.
     * The String result is always null and unused.
     */
    inner class LoadDataAsync : AsyncTask<String?, String?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        override fun doInBackground(vararg strings: String?): String? {

            // selected book arr
            var bookIds = ""
            var dreamsLang = Constants.ar
            val books = resources.getStringArray(R.array.dreamBooks)
            // Book ids are the one-based index in the dreamBooks array: indices 0 to 5 (ids 1 to
            // 6) belong to Arabic and indices 6 and up to English. Each id is kept only if its
            // switch is on in SettingsStore.
            if (language == 1) {
                dreamsLang = Constants.ar
                var idx = 0
                for (book in books) {
                    if (idx <= 5) {
                        if (SettingsStore.isDreamBookOn(this@DreamsList, idx + 1)) {
                            bookIds = bookIds + (idx + 1) + ","
                        }
                    }
                    idx++
                }
            } else if (language == 2) {
                dreamsLang = Constants.en
                var idx = 0
                for (book in books) {
                    if (idx >= 6) {
                        if (SettingsStore.isDreamBookOn(this@DreamsList, idx + 1)) {
                            bookIds = bookIds + (idx + 1) + ","
                        }
                    }
                    idx++
                }
            }
            LogUtil.loge("bookArr1: $bookIds")
            // Drops the trailing comma, so books 1 and 3 switched on turn "1,3," into "1,3".
            if (bookIds.endsWith(",")) {
                bookIds = bookIds.substring(0, bookIds.length - 1)
            }
            LogUtil.loge("bookArr2: $bookIds")
            dreamModels = if (isLetter) {
                // The query gets the comma list of enabled book ids plus the term, and matches by
                // first letter when isLetter is true, otherwise by title. An empty bookIds is
                // passed as is when no book is switched on.
                dbHandler?.getDreamsByLetter(bookIds, term, dreamsLang)!!
            } else {
                dbHandler?.getDreamsByTitle(bookIds, term, dreamsLang)!!
            }
            LogUtil.loge("size: " + dreamModels.size)
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            hideProgress()
            loadPageData()
        }
    }

    private fun loadData() {
        LoadDataAsync().execute()
    }

    /**
     * With data already loaded, only the pager adapter and direction are rebuilt. With no data,
     * the query runs again and its onPostExecute calls loadPageData.
     */
    fun reloadData() {
        if (dreamModels.size > 0) {
            val fm = supportFragmentManager
            pagerAdapter = DreamsListPagerAdapter(fm, totalPages)
            // layoutDirection only exists from API 17. Arabic (language 1) pages run right to left
            // and all other languages left to right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (language == 1) {
                    findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else {
                    findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_LTR
                }
            }
            findViewById<RtlViewPager>(R.id.viewPager).adapter = pagerAdapter
        } else {
            LoadDataAsync().execute()
        }
    }

    private fun loadPageData() {
        // When the query found nothing, the "no dreams" text is shown and no adapter is set, so
        // pagerAdapter stays null.
        if (dreamModels.size == 0) {
            findViewById<TextView>(R.id.noDreams).visibility = View.VISIBLE
        } else {
            val fm = supportFragmentManager
            pagerAdapter = DreamsListPagerAdapter(fm, totalPages)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (language == 1) {
                    findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else {
                    findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_LTR
                }
            }
            findViewById<RtlViewPager>(R.id.viewPager).adapter = pagerAdapter
        }
    }

    /**
     * Turns a position on the current page into an index in dreamModels. For instance, with a page
     * limit of 20, page 3 and position 4 give 2 * 20 + 4 = 44.
     */
    fun getPosition(pos: Int): Int {
        return (pageNo - 1) * Constants.dreams_page_limit + pos
    }

    /**
     * Copies the slice for pageNo. The end index is clamped to the last model, so with a limit of
     * 20 and 45 models, page 3 gives start 40 and end 44 (clamped from 59), which is five models.
     * An empty list gives end -1, so the loop adds nothing.
     */
    fun getPageModels(): ArrayList<DreamModel> {
        var start = (pageNo - 1) * Constants.dreams_page_limit
        var end = pageNo * Constants.dreams_page_limit - 1
        if (end >= dreamModels.size) {
            end = dreamModels.size - 1
        }
        LogUtil.loge("start:$start, end:$end")
        val pageModels = ArrayList<DreamModel>()
        while (start <= end) {
            pageModels.add(dreamModels[start])
            start++
        }
        return pageModels
    }

    /**
     * Ceiling of size divided by the page limit, but never below 1. With a limit of 20, 45 models
     * give 2 + 1 = 3 pages and an empty list gives 1.
     */
    val totalPages: Int
        get() {
            var pages = dreamModels.size / Constants.dreams_page_limit
            if (dreamModels.size % Constants.dreams_page_limit > 0) {
                pages++
            }
            return if (pages == 0) {
                1
            } else {
                pages
            }
        }

    private fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.menu))
            drawerToggle()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.back))
            finish()
        }
        findViewById<ImageView>(R.id.pages).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.pages))
            togglePages()
        }
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.settings))
            toggleDreamsSettings()
        }
    }

    // toggle settings button in action bar
    private fun toggleDreamsSettings() {
        // Opening the panel reloads the size, name and bold controls from SettingsStore every
        // time, so they show the stored values. Closing only hides the views.
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.dreamSettings).visibility = View.GONE
            settingsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.dreamSettings).visibility = View.VISIBLE
            settingsMenuOpen = true
            loadFontSizeSettings()
            loadFontNameSettings()
            loadFontBoldSettings()
        }
    }

    // settings -> font name
    private fun loadFontNameSettings() {
        // The listener is removed before setSelection, so restoring the stored position does not
        // save it again or refresh the fragments.
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = null
        // The font name is stored as the spinner position in string form, so it is parsed back to
        // an int here.
        findViewById<Spinner>(R.id.fontName).setSelection(SettingsStore.getDreamsFontName(this).toInt())
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Utils.rotateSpinner(view)
                // Returns early when the reported position equals the stored value, so a callback
                // that only echoes the current setting causes no write or refresh.
                if (SettingsStore.getDreamsFontName(this@DreamsList) == position.toString()) {
                    return
                }
                LogUtil.loge("onItemSelected")
                SettingsStore.setDreamsFontName(this@DreamsList, position.toString())
                refreshScreen()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // settings -> font bold
    private fun loadFontBoldSettings() {
        // The listener is detached while isChecked is set from storage, so loading the stored
        // value does not fire a save and a refresh.
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)
        val context = this@DreamsList
        if (SettingsStore.getDreamsFontBold(context)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            Utils.setSwitchStyle(this@DreamsList, findViewById(R.id.fontBold))
            SettingsStore.setDreamsFontBold(this@DreamsList, isChecked)
            refreshScreen()
        }
        Utils.setSwitchStyle(context, findViewById(R.id.fontBold))
    }

    // settings -> font size
    private fun loadFontSizeSettings() {
        // The size is stored as a string and shown through getLocaleString. The plus and minus
        // handlers parse it, change it by one, store it and redraw.
        findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamsList, SettingsStore.getDreamsFontSize(this@DreamsList))
        findViewById<ImageView>(R.id.fontPlus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontPlus))
            var fontSize = SettingsStore.getDreamsFontSize(this@DreamsList).toInt()
            fontSize += 1
            SettingsStore.setDreamsFontSize(this@DreamsList, fontSize.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamsList, fontSize.toString())
            refreshScreen()
        }
        findViewById<ImageView>(R.id.fontMinus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontMinus))
            var fontSize = SettingsStore.getDreamsFontSize(this@DreamsList).toInt()
            fontSize -= 1
            // Decreasing stops at 10. From 10, a tap stores 10 again and still refreshes.
            if (fontSize < 10) {
                fontSize = 10
            }
            SettingsStore.setDreamsFontSize(this@DreamsList, fontSize.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamsList, fontSize.toString())
            refreshScreen()
        }
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.reset))
            // Writes the default size, then reads it back from storage for the label.
            SettingsStore.setDreamsFontSize(this@DreamsList, SettingsStore.defaultFontSize)
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamsList, SettingsStore.getDreamsFontSize(this@DreamsList))
            refreshScreen()
        }
    }

    /**
     * Does nothing until an adapter has been built, meaning results exist. Each stored fragment is
     * cast to DreamsListF and asked to refreshContent. An empty array gives size -1, so the range
     * 0..-1 is empty.
     */
    private fun refreshScreen() {
        if (pagerAdapter != null) {
            val size = registeredFragments.size() - 1
            for (i in 0..size) {
                val key = registeredFragments.keyAt(i)
                val frag = registeredFragments[key]
                if (frag != null) {
                    (frag as DreamsListF).refreshContent()
                } else {
                    LogUtil.loge("frag null")
                }
            }
        }
    }

    fun moveToLast() {
        pageNo = totalPages
        refreshPageData()
    }

    fun moveToNext() {
        // currentItem + 1 is the page now shown, so one more is the next page. From index 2 this
        // gives pageNo 4, clamped to totalPages.
        pageNo = findViewById<RtlViewPager>(R.id.viewPager).currentItem + 1 + 1
        if (pageNo > totalPages) {
            pageNo = totalPages
        }
        refreshPageData()
    }

    fun moveToPrevious() {
        // currentItem + 1 - 1 equals currentItem, which is the previous one-based page. From index
        // 0 this gives 0, which is raised to 1.
        pageNo = findViewById<RtlViewPager>(R.id.viewPager).currentItem + 1 - 1
        if (pageNo < 1) {
            pageNo = 1
        }
        refreshPageData()
    }

    fun moveToFirst() {
        pageNo = 1
        refreshPageData()
    }

    /**
     * Skips when there are no models, because no adapter was set on the pager in that case.
     * Otherwise it moves the pager to the zero-based index for pageNo.
     */
    private fun refreshPageData() {
        if (dreamModels.size == 0) {
            return
        }
        LogUtil.loge("refreshPageData: $pageNo")
        findViewById<RtlViewPager>(R.id.viewPager).currentItem = pageNo - 1
    }

    fun togglePages() {
        // The page grid and the dreams panel are shown in turn. The grid is rebuilt each time it
        // opens, so it matches the current totalPages.
        if (findViewById<LinearLayout>(R.id.pagesPanel).isShown) {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.dreamsPanel).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.dreamsPanel).visibility = View.GONE
            loadPages()
        }
    }

    private fun loadPages() {
        val context = this@DreamsList
        pagesAdapter = PagesAdapter(context, totalPages)
        findViewById<GridView>(R.id.gridView).adapter = pagesAdapter
        // Column width is 120dp converted to pixels for the current display.
        findViewById<GridView>(R.id.gridView).columnWidth = Utils.convertDpToPixel(120F, context).toInt()
        findViewById<GridView>(R.id.gridView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                togglePages()
                // Grid cells are zero-based, so tapping cell 0 opens page 1.
                pageNo = position + 1
                refreshPageData()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in onCreate and closes the database helper created there.
        unregisterReceiver(backToDreamsReceiver)
        if (dbHandler != null) {
            dbHandler!!.close()
        }
    }
}
