/*
 * Shows a swipeable pager of dream interpretations, one page per DreamModel passed in by the
 * launching intent, and lets the reader jump between pages, change text settings and share the
 * current page. onCreate styles the icons, wires the toolbar buttons, reads the language, start
 * position and model list from the intent, and then has loadData build the pager. Text settings
 * are written to SettingsStore, and refreshScreen then asks each fragment held in
 * registeredFragments to redraw. Every page jump sets pageNo, a 1-based number, and
 * refreshPageData turns it into the pager's 0-based currentItem. The database helper is opened in
 * onCreate, used by the share button and closed in onDestroy.
 */
package com.valnozo.dreams

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.SparseArray
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.duolingo.open.rtlviewpager.RtlViewPager
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.dreams.adapter.DreamTafsirPagerAdapter
import com.valnozo.dreams.database.DreamsDbHelper
import com.valnozo.dreams.fragment.DreamTafsirF
import com.valnozo.dreams.model.DreamModel
import com.valnozo.hadith.adapter.PagesAdapter
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class DreamTafsir : BaseActivity() {

    /**
     * Set in onCreate and closed in onDestroy; the share handler dereferences it with !!, so it
     * must stay set between those two calls.
     */
    var dbHandler: DreamsDbHelper? = null
    var pagerAdapter: DreamTafsirPagerAdapter? = null
    var pagesAdapter: PagesAdapter? = null
    /**
     * The 0-based index of the page to open first, read from the position extra; loadData applies
     * it to the pager.
     */
    var position: Int = 0
    /**
     * Records whether the settings panel is showing, so toggleDreamsSettings knows which way to
     * flip it; the panel starts closed.
     */
    var settingsMenuOpen: Boolean = false
    /**
     * 1 lays the pager out right-to-left and shares from the first six books with Constants.ar; 2
     * shares from the later books with Constants.en; the value defaults to 1 when the extra is
     * absent.
     */
    var language = 1
    /**
     * A 1-based page number shared by the navigation methods; refreshPageData subtracts 1 from it
     * to get the pager index.
     */
    var pageNo = 1
    /**
     * Replaced in onCreate by the list from the intent; its size is the page count, and when it is
     * empty loadData, refreshPageData and share all do nothing.
     */
    var dreamModels: ArrayList<DreamModel> = ArrayList()
    /**
     * Fragments keyed by int, walked by refreshScreen to redraw each page it holds; refreshScreen
     * casts every entry to DreamTafsirF.
     */
    val registeredFragments = SparseArray<Fragment>()

    /**
     * Reapplies the language saved in SettingsStore whenever the configuration changes, then
     * reloads the ad.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.setLocale(this@DreamTafsir, SettingsStore.getLanguage(this@DreamTafsir))
        loadAdmobAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be in place before themeSettings and setClickListeners run, because both
        // look up views by id.
        replaceContentLayout(R.layout.activity_dream_tafsir)
        themeSettings()
        dbHandler = DreamsDbHelper(this)

        language = intent.getIntExtra("selectedLanguage", 1)
        position = intent.getIntExtra("position", 0)
        // The intent must carry models as an ArrayList of DreamModel; the cast is to a non-null
        // type, so a missing extra makes it throw.
        @Suppress("UNCHECKED_CAST")
        dreamModels = intent.getSerializableExtra("models") as ArrayList<DreamModel>
        LogUtil.loge("position: $position")
        setClickListeners()

        // Runs after the extras are read, because the page count and start position both come from
        // them.
        loadData()
    }

    /**
     * Called once from onCreate: it tints the toolbar and settings icons and gives the round
     * buttons, top menu, seekbar thumb and font spinner the theme's drawables.
     */
    private fun themeSettings() {

        val context = this@DreamTafsir

        Utils.setTintColor(context, findViewById(R.id.menu))
        Utils.setTintColor(context, findViewById(R.id.back))
        Utils.setTintColor(context, findViewById(R.id.settings))
        Utils.setTintColor(context, findViewById(R.id.pages))
        Utils.setTintColor(context, findViewById(R.id.share))
        Utils.setTintColor(context, findViewById(R.id.dreams))

        Utils.setTintColor(context, findViewById(R.id.fontMinus))
        Utils.setTintColor(context, findViewById(R.id.fontPlus))
        Utils.setTintColor(context, findViewById(R.id.resetImg))

        findViewById<ImageView>(R.id.fontMinus).background = Utils.getTintCircle(context)
        findViewById<ImageView>(R.id.fontPlus).background = Utils.getTintCircle(context)
        findViewById<RelativeLayout>(R.id.reset).background = Utils.getTintCircle(context)

        findViewById<LinearLayout>(R.id.topMenu).background = Utils.getTopMenu(context)
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).thumb = Utils.getThumb(context)

        // The spinner entries come from fontNamesTafsir, so the stored font setting is a position
        // in this array.
        val fontsName = resources.getStringArray(R.array.fontNamesTafsir)
        Utils.setTintSpinner(context, fontsName, findViewById(R.id.fontName), findViewById<RelativeLayout>(R.id.fontNameParent))
    }


    /**
     * Builds the pager with one page per model and opens it at position. On an empty list it
     * returns early, which leaves pagerAdapter null, so refreshScreen also does nothing.
     */
    fun loadData(){
        if (dreamModels.size == 0) {
            return
        }

        val fragmentManager = supportFragmentManager
        pagerAdapter = DreamTafsirPagerAdapter(fragmentManager, totalPages)
        // layoutDirection exists only from API 17, so older devices keep the default direction;
        // language 1 gets right-to-left and any other value left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (language == 1) {
                findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_RTL
            } else {
                findViewById<RtlViewPager>(R.id.viewPager).layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }
        findViewById<RtlViewPager>(R.id.viewPager).adapter = pagerAdapter
        // Set after the adapter is attached, because the pager has no pages to select before that.
        findViewById<RtlViewPager>(R.id.viewPager).currentItem = position
    }

    /**
     * Each button plays Utils.clickEffect on itself before it acts.
     */
    private fun setClickListeners() {

        findViewById<ImageView>(R.id.menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.menu))
                drawerToggle()
            }
        })

        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.back))
                finish()
            }
        })

        findViewById<ImageView>(R.id.pages).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.pages))
                togglePages()
            }
        })

        findViewById<ImageView>(R.id.dreams).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.dreams))
                // Sends the BackToDreams broadcast, then starts DreamsHome with NEW_TASK and
                // CLEAR_TASK, so DreamsHome becomes the only activity in the task, and finishes
                // this one.
                sendBroadcast(Intent("BackToDreams"))
                val intent = Intent(this@DreamTafsir, DreamsHome::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        })

        findViewById<ImageView>(R.id.settings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.settings))
                toggleDreamsSettings()
            }
        })

        findViewById<ImageView>(R.id.share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(findViewById(R.id.share))
                // With no dream loaded there is no page and nothing to share.
                if (dreamModels.size == 0) return

                // The shared text is a heading naming the current page's dream, then one block per
                // tafsir giving its book name and text, then a closing line.
                val message: StringBuilder = StringBuilder()
                message.append("${resources.getString(R.string.tafsirof)} \"${dreamModels.get(findViewById<RtlViewPager>(R.id.viewPager).currentItem).dream}\"")
                message.append("\n")


                var lang = Constants.ar
                val books : Array<String> = resources.getStringArray(R.array.dreamBooks)
                // Book numbers are 1-based positions in dreamBooks. Language 1 collects books 1 to
                // 6 and language 2 collects book 7 onward, each only if SettingsStore has that
                // book switched on. Example: with Arabic books 2 and 5 switched on, selectedBooks
                // becomes "2,5," and then "2,5".
                var selectedBooks = ""

                // The first six books are Arabic, the following ones English
                if(language == 1){
                    lang = Constants.ar

                    for(i in books.indices){
                        if(i > 5) {
                            continue
                        }
                        val book = i + 1
                        if(SettingsStore.isDreamBookOn(this@DreamTafsir,book)){
                            selectedBooks += "$book,"
                        }
                    }
                } else if (language == 2){
                    lang = Constants.en

                    for(i in books.indices){
                        if(i < 6) {
                            continue
                        }
                        val book = i + 1
                        if(SettingsStore.isDreamBookOn(this@DreamTafsir,book)) {
                            selectedBooks += "$book,"
                        }
                    }
                }

                // Drops the trailing comma so the value is a plain comma-separated list of
                // numbers; an empty string stays empty.
                if(selectedBooks.endsWith(",")){
                    selectedBooks = selectedBooks.substring(0,selectedBooks.length - 1)
                }

                // Fetches the tafsirs of the current page's dream, limited to the selected books
                // and language; currentItem is the 0-based index into dreamModels.
                val tafsirs = dbHandler!!.getDreamTafsirs(selectedBooks, dreamModels.get(findViewById<RtlViewPager>(R.id.viewPager).currentItem).dream,lang)

                for (taf in tafsirs){
                    // taf.book is 1-based, so book 1 maps to dreamBooks[0].
                    message.append("${resources.getString(R.string.book)} ${resources.getStringArray(R.array.dreamBooks).get(taf.book - 1)}")
                    message.append("\n")
                    // Tafsir text is stored as HTML and turned into styled text here, using the
                    // flag-taking overload from API 24 and the deprecated one on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        message.append(Html.fromHtml(taf.tafsir, Html.FROM_HTML_MODE_COMPACT))
                    } else {
                        @Suppress("DEPRECATION")
                        message.append(Html.fromHtml(taf.tafsir))
                    }
                    message.append("\n")
                }

                message.append("\n").append("Example Mobile App:\nhttps://app.example")

                Utils.shareText(this@DreamTafsir,resources.getString(R.string.tafsirof), message.toString())
            }
        })

    }

    /**
     * Shows or hides the top menu, testView and settings panel together. When opening, it reloads
     * every control from SettingsStore and reattaches its listener, so each control shows the
     * stored value.
     */
    private fun toggleDreamsSettings() {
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
            loadFontLineSpaceSettings()
        }
    }

    // Maps seekbar progress to a line spacing multiplier
    private fun getLineSpacing(progress: Float): Float {
        // Example: progress 10 gives 10 / 20 + 0.5 = 1.0, and progress 0 gives 0.5.
        return progress / 20 + 0.5f
    }

    private fun loadFontLineSpaceSettings() {
        // The stored value is a string and toInt is called on it, so it must hold a whole number.
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).progress = SettingsStore.getDreamsLineSpacing1(this).toInt()

        findViewById<SeekBar>(R.id.lineSpacingSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The value is saved on every move, but the pages redraw only once the drag ends,
                // in onStopTrackingTouch.
                SettingsStore.setDreamsLineSpacing1(this@DreamTafsir, progress.toString())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshScreen()
            }
        })
    }

    private fun loadFontNameSettings() {
        // The listener is cleared before setSelection so that restoring the stored index does not
        // count as a user choice; onItemSelected also returns early when the index equals the
        // stored one.
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = null

        findViewById<Spinner>(R.id.fontName).setSelection(SettingsStore.getDreamsFontName1(this).toInt())

        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, i: Int, l: Long) {
                Utils.rotateSpinner(view)
                if(SettingsStore.getDreamsFontName1(this@DreamTafsir).equals(i.toString())) {
                    return
                }
                LogUtil.loge("onItemSelected")
                SettingsStore.setDreamsFontName1(this@DreamTafsir,i.toString())
                refreshScreen()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}

        }
    }

    private fun loadFontBoldSettings() {
        // The listener is cleared first so that setting isChecked does not write the value back
        // and refresh the pages.
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)

        if (SettingsStore.getDreamsFontBold1(this)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        }

        findViewById<SwitchCompat>(R.id.fontBold)
                .setOnCheckedChangeListener { _, isChecked ->
                    Utils.setSwitchStyle(this@DreamTafsir, findViewById<SwitchCompat>(R.id.fontBold))
                    SettingsStore.setDreamsFontBold1(this@DreamTafsir,isChecked)
                    refreshScreen()
                }
        // Styles the switch once for its restored state; after that, the listener restyles it on
        // each toggle.
        Utils.setSwitchStyle(this@DreamTafsir, findViewById<SwitchCompat>(R.id.fontBold))
    }

    private fun loadFontSizeSettings() {
        findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamTafsir,SettingsStore.getDreamsFontSize1(this))

        findViewById<ImageView>(R.id.fontPlus).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.fontPlus))
            // There is no upper bound here: each tap adds 1, while fontMinus stops at 10.
            val size = SettingsStore.getDreamsFontSize1(this@DreamTafsir).toInt()+1
            SettingsStore.setDreamsFontSize1(this@DreamTafsir,size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamTafsir,size.toString())
            refreshScreen()
        }

        findViewById<ImageView>(R.id.fontMinus).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.fontMinus))
            // Example: a stored 10 minus 1 gives 9, which is clamped back to 10.
            var size = SettingsStore.getDreamsFontSize1(this@DreamTafsir).toInt()-1
            if (size < 10) size = 10
            SettingsStore.setDreamsFontSize1(this@DreamTafsir,size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this@DreamTafsir,size.toString())
            refreshScreen()
        }

        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            Utils.clickEffect(findViewById<RelativeLayout>(R.id.reset))
            // Resets only the font size, to SettingsStore.defaultFontSize, and then displays the
            // stored value.
            SettingsStore.setDreamsFontSize1(this@DreamTafsir,SettingsStore.defaultFontSize)
            findViewById<TextView>(R.id.fontSize)
                    .text = Utils.getLocaleString(this@DreamTafsir,SettingsStore.getDreamsFontSize1(this@DreamTafsir))
            refreshScreen()
        }
    }

    /**
     * Redraws every fragment in registeredFragments with the current settings; it does nothing
     * before loadData has built the pager. With an empty SparseArray the range 0..-1 is empty, so
     * the loop body never runs.
     */
    private fun refreshScreen() {
        if (pagerAdapter == null) return
        for (i in 0..registeredFragments.size() - 1) {
            val key = registeredFragments.keyAt(i)
            val frag = registeredFragments.get(key)
            if (frag != null) {
                (frag as DreamTafsirF).refreshContent()
            } else {
                LogUtil.loge("frag null")
            }
        }
    }

    /**
     * Holds the same value as totalDreams: both return the model count.
     */
    private val totalPages: Int
        get() = dreamModels.size

    /**
     * Rebuilds the page grid each time the panel opens. Tapping cell i closes the panel and sets
     * page i+1, which is pager index i.
     */
    private fun loadPages() {
        pagesAdapter = PagesAdapter(this@DreamTafsir, totalPages)
        findViewById<GridView>(R.id.gridView).adapter = pagesAdapter
        // Columns are 120dp wide, converted to pixels for this screen.
        findViewById<GridView>(R.id.gridView).columnWidth = Utils.convertDpToPixel(120F, this@DreamTafsir).toInt()
        findViewById<GridView>(R.id.gridView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, id: Long) {
                togglePages()
                pageNo = i+1
                refreshPageData()
            }
        }
    }

    /**
     * Example: with 5 models, pageNo becomes 5 and the pager shows index 4.
     */
    fun moveToLast() {
        pageNo = totalPages
        refreshPageData()
    }


    fun moveToNext() {
        // Starts from the pager's current index, not from pageNo, so pages reached by swiping
        // count. Example: index 2 gives page 3, then page 4, capped at totalPages.
        pageNo = findViewById<RtlViewPager>(R.id.viewPager).currentItem+1
        pageNo += 1
        if (pageNo > totalPages) {
            pageNo = totalPages
        }

        refreshPageData()
    }


    fun moveToPrevious() {
        // Example: index 0 gives page 1, then page 0, which is clamped back to 1 so the pager
        // stays at index 0.
        pageNo = findViewById<RtlViewPager>(R.id.viewPager).currentItem+1

        pageNo -= 1
        if (pageNo < 1) {
            pageNo = 1
        }

        refreshPageData()
    }


    fun moveToFirst() {
        pageNo = 1
        refreshPageData()
    }

    private fun refreshPageData(){

        // The early return on an empty list keeps moveToLast from setting index -1.
        if(dreamModels.size == 0){ return }
        LogUtil.loge("refreshPageData: $pageNo")

        findViewById<RtlViewPager>(R.id.viewPager).currentItem = pageNo-1
    }


    fun togglePages(){
        // isShown is true only if the panel and all of its ancestors are visible. After each call,
        // exactly one of pagesPanel and dreamsPanel is visible.
        if (findViewById<LinearLayout>(R.id.pagesPanel).isShown) {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.dreamsPanel).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.pagesPanel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.dreamsPanel).visibility = View.GONE
            loadPages()
        }
    }

    val totalDreams : Int
        get() = dreamModels.size

    override fun onDestroy() {
        super.onDestroy()
        // Closes the database helper that onCreate opened.
        if (dbHandler != null) {
            dbHandler!!.close()
        }
    }
}
