/*
 * Shows the remembrances of one category in a list, with controls to step through categories, open
 * a category picker, open a favorites list and change text settings. onCreate loads the category
 * list, takes the current category from the launching intent or from saved state, then fills the
 * list through loadAzkar or loadAzkarNoReset. catId, catIndex and catName hold the current
 * category, and every navigation path updates all three before reloading. The three panels
 * (categories, favorites, settings) share the top menu area. Opening one hides the other two and
 * clears their open flags, so at most one flag is true after any open.
 */
package com.valnozo.Azkar

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valnozo.Azkar.adapter.AzkarCatsAdapter
import com.valnozo.Azkar.adapter.AzkarDetailAdapter
import com.valnozo.Azkar.adapter.FavoriteAzkarAdapter
import com.valnozo.Azkar.database.AzkarDbHelper
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.model.AzkarCatModel
import com.valnozo.model.AzkarModel
import com.valnozo.model.FavoriteAzkarModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class AzkarDetail : BaseActivity() {

    /**
     * Id of the shown category. 0 means none was given, and onCreate then finishes the activity
     * before anything is loaded.
     */
    var catId = 0

    /**
     * Position of the current category in catsModels. The prev and next buttons index catsModels
     * with it, so it must be in range when they run.
     */
    var catIndex = 0
    /**
     * Created in onCreate and closed in onDestroy. Every database read in this class uses the !!
     * operator on it, so those reads rely on onCreate having run.
     */
    var dbHelper: AzkarDbHelper? = null
    /**
     * Replaced, not refilled, by fillAzkarCategories. A list an adapter got earlier is the old
     * instance, not this one.
     */
    var catsModels: ArrayList<AzkarCatModel> = ArrayList()
    /**
     * Rebuilt by fillFavorites. Row i of the favorites list maps to element i here, which
     * onItemClick relies on.
     */
    var favoriteModels: ArrayList<FavoriteAzkarModel> = ArrayList()
    var catName: String = ""
    /**
     * Open flags for the three panels. Each toggle reads its own flag to decide between opening
     * and closing.
     */
    var azkarMenuOpen = false
    var favoritesMenuOpen = false
    var settingsMenuOpen = false
    var azkarCatsAdapter: AzkarCatsAdapter? = null
    var favoritesAdapter: FavoriteAzkarAdapter? = null

    /**
     * Created on the first load and reused afterwards. Settings handlers call notifyDataSetChanged
     * on it with the !! operator, so a load must have happened first.
     */
    var azkarDetailAdapter: AzkarDetailAdapter? = null

    /**
     * List scroll position saved in onSaveInstanceState. An index of -1 means nothing is waiting to
     * be restored; any top offset, -1 included, is a real one.
     */
    var index  = -1
    var top  = -1

    override
    /**
     * Reads the current category from the intent on a fresh start, or from the bundle on a
     * restore. The bundle case also restores the scroll index and top.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_azkar_detail)
        themeSettings()
        dbHelper = AzkarDbHelper(this)
        setClickListeners()
        // Runs before the category is chosen, so the prev and next handlers have a filled
        // catsModels to index into.
        fillAzkarCategories()
        if (savedInstanceState == null) {
            LogUtil.loge("savedInstanceState null")
            catIndex =
                intent.getIntExtra(Constants.catIndex, 0)
            catId =
                intent.getIntExtra(Constants.catId, 0)
            // catName keeps its empty default when the extra is missing or null.
            if ((intent.hasExtra(Constants.catName) &&
                        intent.getStringExtra(Constants.catName) != null)
            ) {
                catName = intent.getStringExtra(Constants.catName)!!
            }
        } else {
            LogUtil.loge("savedInstanceState not null")
            catIndex =
                savedInstanceState.getInt(Constants.catIndex, 0)
            catId =
                savedInstanceState.getInt(Constants.catId, 0)
            catName =
                savedInstanceState.getString(Constants.catName, "")!!
            index =
                savedInstanceState.getInt(Constants.index, -1)
            top =
                savedInstanceState.getInt(Constants.top, -1)
        }
        // Covers both a missing intent extra and a missing bundle entry, since both default to 0.
        if (catId == 0) {
            finish()
            return
        }
        // A fresh start resets the read counters of the category. A restore keeps them and
        // reapplies the saved scroll position instead.
        if (savedInstanceState == null) {
            loadAzkar()
        } else {
            loadAzkarNoReset()
        }
        LogUtil.loge("catId: $catId")
    }

    /**
     * Applies the theme tint to every toolbar and settings icon, circle backgrounds to the font
     * size buttons, the top menu background, the seek bar thumb, and spinner styling using the
     * font name array.
     */
    private fun themeSettings() {
        val context: Context = this
        val menu =
            findViewById<ImageView>(R.id.menu)
        Utils.setTintColor(context, menu)
        val back =
            findViewById<ImageView>(R.id.back)
        Utils.setTintColor(context, back)
        val settings =
            findViewById<ImageView>(R.id.settings)
        Utils.setTintColor(context, settings)
        val favs =
            findViewById<ImageView>(R.id.favorites)
        Utils.setTintColor(context, favs)
        val arrowDown =
            findViewById<ImageView>(R.id.arrowDown)
        Utils.setTintColor(context, arrowDown)
        val preZekr =
            findViewById<ImageView>(R.id.preZekr)
        Utils.setTintColor(context, preZekr)
        val nextZekr =
            findViewById<ImageView>(R.id.nextZekr)
        Utils.setTintColor(context, nextZekr)
        val fontMinus =
            findViewById<ImageView>(R.id.fontMinus)
        Utils.setTintColor(context, fontMinus)
        val fontPlus =
            findViewById<ImageView>(R.id.fontPlus)
        Utils.setTintColor(context, fontPlus)
        val resetImg =
            findViewById<ImageView>(R.id.resetImg)
        Utils.setTintColor(context, resetImg)
        fontMinus.background =
            Utils.getTintCircle(context)
        fontPlus.background =
            Utils.getTintCircle(context)
        val reset =
            findViewById<RelativeLayout>(R.id.reset)
        reset.background =
            Utils.getTintCircle(context)
        val topMenu =
            findViewById<LinearLayout>(R.id.topMenu)
        topMenu.background =
            Utils.getTopMenu(context)
        val lineSpacingSeekbar =
            findViewById<SeekBar>(R.id.lineSpacingSeekbar)
        lineSpacingSeekbar.thumb =
            Utils.getThumb(context)
        val fontNamesTafsir =
            resources.getStringArray(R.array.fontNamesTafsir)
        val fontNameSpinner =
            findViewById<Spinner>(R.id.fontName)
        val fontNameParent =
            findViewById<RelativeLayout>(R.id.fontNameParent)
        Utils.setTintSpinner(
            context,
            fontNamesTafsir,
            fontNameSpinner,
            fontNameParent
        )

    }

    /**
     * Wires the toolbar buttons. Menu opens the drawer, back finishes, the title toggles the
     * category panel, and the favorites and settings icons toggle their panels.
     */
    fun setClickListeners() {
        findViewById<ImageView>(R.id.menu)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.menu))
                    drawerToggle()
                }
            })

        findViewById<ImageView>(R.id.back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.back))
                    finish()
                }
            })

        findViewById<LinearLayout>(R.id.titleZekr)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.titleZekr))
                    toggleAzkarCategories()
                }
            })

        findViewById<ImageView>(R.id.favorites)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.favorites))
                    toggleFavorites()
                }
            })

        findViewById<ImageView>(R.id.settings)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.settings))
                    toggleSettings()
                }
            })

        findViewById<ImageView>(R.id.preZekr)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.preZekr))
                    // Wraps around: with 5 categories and catIndex 0, the index becomes 4.
                    // loadAzkar then shows that category and resets its read counters.
                    catIndex--
                    if (catIndex < 0) catIndex = catsModels.size - 1
                    catId = catsModels[catIndex].id
                    catName = catsModels[catIndex].name
                    loadAzkar()
                    // Only a panel that is on screen gets refreshed, so its highlight or rows
                    // follow the new current category.
                    if (findViewById<View>(R.id.zekrCategories).isShown) {
                        updateAzkarCategories()
                    }
                    if (findViewById<View>(R.id.zekrFavorites).isShown) {
                        updateFavorites()
                    }
                }
            })

        findViewById<ImageView>(R.id.nextZekr)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.nextZekr))
                    // Wraps forward: with 5 categories and catIndex 4, the index becomes 0.
                    catIndex++
                    if (catIndex > (catsModels.size - 1)) catIndex = 0
                    catId = catsModels[catIndex].id
                    catName = catsModels[catIndex].name
                    loadAzkar()
                    if (findViewById<View>(R.id.zekrCategories).isShown) {
                        updateAzkarCategories()
                    }
                    if (findViewById<View>(R.id.zekrFavorites).isShown) {
                        updateFavorites()
                    }
                }
            })
    }

    /**
     * Closing hides the top menu area and this panel. Opening shows them, hides the other two
     * panels and clears their flags, then syncs each control with the stored settings and attaches
     * its handlers again.
     */
    private fun toggleSettings() {
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.GONE
            findViewById<View>(R.id.zekrSettings).visibility =
                View.GONE
            settingsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrSettings).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrCategories).visibility =
                View.GONE
            findViewById<View>(R.id.zekrFavorites).visibility =
                View.GONE
            settingsMenuOpen = true
            favoritesMenuOpen = false
            azkarMenuOpen = false
            loadFontSizeSettings()
            loadFontNameSettings()
            loadFontLineSpaceSettings()
            loadFontBoldSettings()
            loadFontDiacriticsSettings()
        }
    }

    private fun loadFontLineSpaceSettings() {
        // The stored spacing is text and is parsed to the seek bar progress. Text that is not a
        // whole number throws here.
        findViewById<SeekBar>(R.id.lineSpacingSeekbar)
            .setProgress(Integer.parseInt(SettingsStore.getAzkarLineSpacing(this)))
        findViewById<SeekBar>(R.id.lineSpacingSeekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Saves on every progress step, but the list is redrawn only when the drag
                    // ends, in onStopTrackingTouch.
                    SettingsStore.setAzkarLineSpacing(this@AzkarDetail, progress.toString())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    azkarDetailAdapter!!.notifyDataSetChanged()
                }
            })
    }

    private fun loadFontDiacriticsSettings() {
        // The listener is detached before isChecked is set from the stored value, so syncing the
        // switch does not run the change handler.
        findViewById<SwitchCompat>(R.id.fontDiacritics)
            .setOnCheckedChangeListener(null)
        if (SettingsStore.getZekrFontDiacritics(this)) {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked =
                true
        } else {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked =
                false
        }
        findViewById<SwitchCompat>(R.id.fontDiacritics)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    Utils.setSwitchStyle(
                        this@AzkarDetail,
                        findViewById<SwitchCompat>(R.id.fontDiacritics)
                    )
                    // Skips the work when the stored value already matches. Otherwise it saves and
                    // reloads through loadAzkar, which queries the category again, resets its read
                    // counters and scrolls back to the top.
                    if (SettingsStore.getZekrFontDiacritics(this@AzkarDetail) != isChecked) {
                        LogUtil.loge("checked")
                        SettingsStore
                            .setZekrFontDiacritics(this@AzkarDetail, isChecked)
                        loadAzkar()
                    }
                }
            })
        Utils.setSwitchStyle(
            this,
            findViewById<SwitchCompat>(R.id.fontDiacritics)
        )
    }

    private fun loadFontNameSettings() {
        // The listener is removed before setSelection so that restoring the stored index is not
        // handled as a user choice.
        findViewById<Spinner>(R.id.fontName)
            .onItemSelectedListener = null
        findViewById<Spinner>(R.id.fontName)
            .setSelection(Integer.parseInt(SettingsStore.getZekrFontName(this)))
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
                ) {
                    Utils.rotateSpinner(view)
                    // Returns early when the selected position equals the stored one, such as a
                    // selection event fired again for the same item. Only a real change saves and
                    // reloads.
                    if (SettingsStore.getZekrFontName(this@AzkarDetail).equals(i.toString())) return
                    LogUtil.loge("onItemSelected")
                    SettingsStore
                        .setZekrFontName(this@AzkarDetail, i.toString())
                    loadAzkar()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
    }

    /**
     * Same pattern as the diacritics switch: sync without a listener, then attach one. A bold
     * change only redraws the rows through notifyDataSetChanged and does not reload them.
     */
    private fun loadFontBoldSettings() {
        findViewById<SwitchCompat>(R.id.fontBold)
            .setOnCheckedChangeListener(null)
        if (SettingsStore.getZekrFontBold(this)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked =
                true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked =
                false
        }
        findViewById<SwitchCompat>(R.id.fontBold)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    Utils.setSwitchStyle(
                        this@AzkarDetail,
                        findViewById<SwitchCompat>(R.id.fontBold)
                    )
                    SettingsStore.setZekrFontBold(this@AzkarDetail, isChecked)
                    azkarDetailAdapter!!.notifyDataSetChanged()
                }
            })
        Utils.setSwitchStyle(
            this,
            findViewById<SwitchCompat>(R.id.fontBold)
        )
    }

    /**
     * Shows the stored font size in locale digits and attaches the plus, minus and reset handlers.
     * Each saves the new size as text, updates the label and redraws the rows.
     */
    private fun loadFontSizeSettings() {
        findViewById<TextView>(R.id.fontSize).text =
            Utils.getLocaleString(
                this,
                SettingsStore.getZekrFontSize(this)
            )
        findViewById<ImageView>(R.id.fontPlus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.fontPlus))
                    var fontSize =
                        Integer.parseInt(SettingsStore.getZekrFontSize(this@AzkarDetail))
                    // Adds 1 with no upper limit, for example "18" becomes 19.
                    fontSize++
                    SettingsStore.setZekrFontSize(this@AzkarDetail, fontSize.toString())
                    findViewById<TextView>(R.id.fontSize).text =
                        Utils.getLocaleString(
                            this@AzkarDetail,
                            fontSize.toString()
                        )
                    azkarDetailAdapter!!.notifyDataSetChanged()
                }
            })
        findViewById<ImageView>(R.id.fontMinus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.fontMinus))
                    var fontSize =
                        Integer.parseInt(SettingsStore.getZekrFontSize(this@AzkarDetail))
                    fontSize--
                    if (fontSize < 10) fontSize = 10
                    SettingsStore.setZekrFontSize(this@AzkarDetail, fontSize.toString())
                    findViewById<TextView>(R.id.fontSize).text =
                        Utils.getLocaleString(
                            this@AzkarDetail,
                            fontSize.toString()
                        )
                    azkarDetailAdapter!!.notifyDataSetChanged()
                }
            })
        findViewById<RelativeLayout>(R.id.reset)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.clickEffect(findViewById(R.id.reset))
                    // Writes the default, then reads it back from the store for the label, so the
                    // label shows what was saved.
                    SettingsStore.setZekrFontSize(this@AzkarDetail, SettingsStore.defaultFontSize)
                    findViewById<TextView>(R.id.fontSize).text =
                        Utils.getLocaleString(
                            this@AzkarDetail,
                            SettingsStore.getZekrFontSize(this@AzkarDetail)
                        )
                    azkarDetailAdapter!!.notifyDataSetChanged()
                }
            })
    }

    /**
     * Same open and close layout as the other panels. Opening rebuilds the favorites list and sets
     * a row click that switches to that row's category.
     */
    fun toggleFavorites() {
        if (favoritesMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.GONE
            findViewById<View>(R.id.zekrFavorites).visibility =
                View.GONE
            favoritesMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrFavorites).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrCategories).visibility =
                View.GONE
            findViewById<View>(R.id.zekrSettings).visibility =
                View.GONE
            favoritesMenuOpen = true
            settingsMenuOpen = false
            azkarMenuOpen = false
            showFavorites()
            findViewById<ListView>(R.id.favoritesList)
                .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        // Row position i indexes favoriteModels, which showFavorites filled just
                        // before, so the rows and the list agree.
                        val zekr = favoriteModels[i]
                        catId = zekr.catId
                        // If catId is not in catsModels, getCatIndex returns catsModels.size. With
                        // 5 categories, next then wraps to 0 and prev moves to 4.
                        catIndex = getCatIndex(catId)
                        catName = zekr.catName
                        // The panel is closed first. The reload and the list refresh run 500 ms
                        // later on the main looper.
                        toggleFavorites()
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                loadAzkar()
                                updateFavorites()
                            }
                        }, 500)
                    }
                })
        }
    }

    // Position of the category with the given id, or the list size if none matches
    fun getCatIndex(catId: Int): Int {
        var zekrIndex = catsModels.size
        for (i in 0 until catsModels.size) {
            if (catsModels[i].id == catId) {
                zekrIndex = i
                break
            }
        }
        return zekrIndex
    }

    /**
     * Recomputes the favorites and pushes them into the existing adapter. It does nothing to the
     * list while the panel has never been opened.
     */
    fun updateFavorites() {
        fillFavorites()
        if (favoritesAdapter != null) favoritesAdapter!!.updateData(favoriteModels)
    }

    /**
     * Builds a new adapter on each opening, backed by the freshly filled favoriteModels.
     */
    private fun showFavorites() {
        fillFavorites()
        favoritesAdapter =
            FavoriteAzkarAdapter(
                this,
                favoriteModels
            )
        findViewById<ListView>(R.id.favoritesList)
            .setAdapter(favoritesAdapter)
    }

    /**
     * Opening reloads the categories from the database, shows them with the current one selected,
     * and sets a row click that makes row i the current category.
     */
    fun toggleAzkarCategories() {
        if (azkarMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.GONE
            findViewById<View>(R.id.zekrCategories).visibility =
                View.GONE
            azkarMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrCategories).visibility =
                View.VISIBLE
            findViewById<View>(R.id.zekrSettings).visibility =
                View.GONE
            findViewById<View>(R.id.zekrFavorites).visibility =
                View.GONE
            azkarMenuOpen = true
            settingsMenuOpen = false
            favoritesMenuOpen = false
            fillAzkarCategories()
            showAzkarCategories()

            findViewById<ListView>(R.id.azkarList)
                .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        // Row i maps straight to catsModels[i], since showAzkarCategories binds
                        // that list to this view.
                        catIndex = i
                        catId = catsModels[catIndex].id
                        catName = catsModels[catIndex].name
                        toggleAzkarCategories()
                        // Like the favorites click: the panel is closed now, and the load and the
                        // highlight update follow 500 ms later.
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                loadAzkar()
                                updateAzkarCategories()
                            }
                        }, 500)
                    }
                })
        }
    }

    /**
     * Passes the new current index to the category adapter, if the panel has been opened at least
     * once.
     */
    fun updateAzkarCategories() {
        if (azkarCatsAdapter != null) azkarCatsAdapter!!.updateAzkarCats(catIndex)
    }

    /**
     * The list is scrolled so the current category's row is at the top of the visible area.
     */
    private fun showAzkarCategories() {
        azkarCatsAdapter =
            AzkarCatsAdapter(
                this,
                catsModels,
                catIndex
            )
        findViewById<ListView>(R.id.azkarList)
            .setAdapter(azkarCatsAdapter)
        findViewById<ListView>(R.id.azkarList).setSelection(catIndex)
    }

    private fun fillAzkarCategories() {
        // Empties the old list instance in place, then points catsModels at the list returned by
        // the helper.
        catsModels.clear()
        catsModels = dbHelper!!.getCategoryNamesAll(this)
    }

    /**
     * The first entry is always the current category with its own favorite flag, favorite or not.
     * Then one entry follows per stored id.
     */
    private fun fillFavorites() {
        favoriteModels.clear()
        favoriteModels.add(
            FavoriteAzkarModel(
                catId,
                catName,
                SettingsStore.isFavoriteZekr(this, catId.toString())
            )
        )
        LogUtil.loge("favorites: " + SettingsStore.getFavoriteAzkar(this))
        // The stored favorites are comma-separated ids. With "3,7," and current catId 7, the
        // entries are 7 (current), then 3. The empty trailing piece and the current id are
        // skipped.
        for (catIdFav in SettingsStore.getFavoriteAzkar(this)!!.split(",")) {
            if (catIdFav.isEmpty() || catIdFav == catId.toString()) continue
            val name =
                dbHelper!!.getCategoryName(catIdFav.toInt())
            favoriteModels.add(
                FavoriteAzkarModel(
                    catIdFav.toInt(), name, SettingsStore.isFavoriteZekr(
                        this, catIdFav
                    )
                )
            )
        }
    }

    /**
     * Sets the title, queries the category's remembrances, sets each read count to 0, and shows
     * them. The adapter is created on the first call and fed new data after that, and the list
     * always returns to the first row.
     */
    fun loadAzkar() {
        LogUtil.loge("loadAzkar: catId = $catId")
        loadTitle()
        val azkarModels = dbHelper!!.getCategoryAzkars(catId)
        // Counters are cleared before the adapter sees the models, so every row starts at zero
        // read.
        resetCounters(azkarModels)
        if (azkarDetailAdapter == null) {
            azkarDetailAdapter = AzkarDetailAdapter(
                this, azkarModels, dbHelper
            )
            findViewById<ListView>(R.id.listView).adapter =
                azkarDetailAdapter
        } else {
            azkarDetailAdapter!!.updateAzkarModels(azkarModels)
        }
        findViewById<ListView>(R.id.listView).setSelection(0)
    }

    /**
     * Same loading as loadAzkar, but keeps the stored read counts and restores the saved scroll
     * position instead of jumping to the first row.
     */
    private fun loadAzkarNoReset() {
        LogUtil.loge("loadAzkarNoReset: catId = $catId")
        loadTitle()
        val azkarModels = dbHelper!!.getCategoryAzkars(catId)
        if (azkarDetailAdapter == null) {
            azkarDetailAdapter = AzkarDetailAdapter(
                this, azkarModels, dbHelper
            )
            findViewById<ListView>(R.id.listView).adapter =
                azkarDetailAdapter
        } else {
            azkarDetailAdapter!!.updateAzkarModels(azkarModels)
        }
        // Applies the saved position once, then clears both fields so a later call does not scroll
        // back to it.
        if (index != -1) {
            findViewById<ListView>(R.id.listView).setSelectionFromTop(index, top)
            index = -1
            top = -1
        }
    }

    /**
     * Writes a read count of 0 for each remembrance, keyed by its category id and its own id.
     */
    private fun resetCounters(azkarModels: ArrayList<AzkarModel>) {
        for (azkarModel in azkarModels) {
            SettingsStore
                .setZekrReadCount(this, azkarModel.catId, azkarModel.id, 0)
        }
    }

    private fun loadTitle() {
        // Line breaks are removed with nothing put in their place, so the title shows on one line.
        findViewById<TextView>(R.id.zekrName).text =
            catName.replace("\n", "")
    }

    /**
     * Saves the current category and the list position. The index is the first visible row. The
     * top is that row's offset from the padded top edge, for example a child top of 40 with
     * padding 16 gives 24, or 0 when the list has no children.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtil.loge("onSaveInstanceState")
        outState.putInt(Constants.catIndex, catIndex)
        outState.putInt(Constants.catId, catId)
        outState.putString(Constants.catName, catName)
        // The values are also stored in the fields, but onCreate reads them back from the bundle
        // on a restore.
        index = findViewById<ListView>(R.id.listView).firstVisiblePosition
        top = (findViewById<ListView>(R.id.listView).getChildAt(0))?.let {
            it.top - findViewById<ListView>(R.id.listView).paddingTop
        } ?: 0
        outState.putInt(Constants.index, index)
        outState.putInt(Constants.top, top)
        super.onSaveInstanceState(outState)
    }

    /**
     * Closes the database helper after the base class teardown. The safe call skips it if the
     * helper was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        dbHelper?.close()
    }
}
