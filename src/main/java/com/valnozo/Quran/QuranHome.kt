/*
 * Shows one surah at a time. It reads the bookmarked surah number from SettingsStore, fetches
 * names and ayahs through QuranDbHelper, joins the ayahs into one string with a number marker
 * after each, and shows the result in the quran TextView inside the main ScrollView. Three overlay
 * panels (the surah list, favorites and reading settings) share the topMenu and testView
 * containers and are kept mutually exclusive by three open flags. Setting changes are written to
 * SettingsStore first, and loadSurah and applyFontSettings then render from the stored values
 * rather than from widget state. Tajweed text is parsed as HTML in a background AsyncTask, while
 * other text is set through a posted Handler task. On destroy, the current surah and scroll offset
 * are saved as the bookmark that the next onCreate restores.
 */
package com.valnozo.Quran

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Layout
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valnozo.Quran.adapter.FavoriteSurahsAdapter
import com.valnozo.Quran.adapter.SurahsAdapter
import com.valnozo.Quran.database.QuranDbHelper
import com.valnozo.Quran.model.AyahModel
import com.valnozo.Quran.model.FavoriteSurahModel
import com.valnozo.Quran.model.SurahModel
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.interface_.DiacriticsResult
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

/**
 * Activity whose mutable fields hold the current surah and the lists that back the two panel
 * adapters; every handler below reads and writes these fields on the main thread.
 */
class QuranHome : BaseActivity() {

    /**
     * Created in onCreate and closed in onDestroy, so every `!!` use between those two points
     * relies on onCreate having run first.
     */
    var quranDbHandler: QuranDbHelper? = null
    /**
     * Indexed by position, with surah number n at index n-1; onCreate and the surah list click
     * handler both depend on that ordering.
     */
    var surahModels = ArrayList<SurahModel>()
    /**
     * Replaced by each loadSurah callback, so it always holds the ayahs of the most recently
     * loaded surah.
     */
    var ayahModels = ArrayList<AyahModel>()
    /**
     * The same list instance is handed to FavoriteSurahsAdapter, and updateFavorites refills it in
     * place before passing it again.
     */
    var favoriteModels = ArrayList<FavoriteSurahModel>()

    /**
     * These flags mirror which panel is visible, and each toggle method uses its own flag to
     * choose between opening and closing.
     */
    var favoritesMenuOpen = false
    var settingsMenuOpen = false
    var surahsMenuOpen = false

    var surahsAdapter: SurahsAdapter? = null
    var favoritesAdapter: FavoriteSurahsAdapter? = null

    /**
     * The 1-based surah number that is shown, used as the bookmark and for the prev/next
     * wrap-around.
     */
    var surahNo = 0
    var surahName = ""
    var ayahCount = 0

    /**
     * The steps run in a fixed order: the layout must be inflated before the views are tinted, and
     * fillSurahs must run before surahModels is indexed by the bookmark.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.replaceContentLayout(R.layout.activity_quran_home)

        themeSettings()

        quranDbHandler = QuranDbHelper(this)

        setClickListeners()

        fillSurahs()

        // A stored bookmark of 0 or less falls back to surah 1; the stored number must also not
        // exceed the size of surahModels, or the lookup below goes out of range.
        surahNo = Integer.parseInt(SettingsStore.getBookmarkSurahNo(this))
        if (surahNo < 1) {
            surahNo = 1
        }
        surahName = surahModels[surahNo - 1].surahName
        loadSurah()
    }

    /**
     * Tints the toolbar and panel icons, gives the font buttons and reset button a circle
     * background, and styles the seek bar thumb and both spinners through Utils helpers, using the
     * fontNames and quranTypes string arrays for the spinner items.
     */
    private fun themeSettings() {
        Utils.setTintColor(this, findViewById<View>(R.id.menu) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.back) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.settings) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.favorites) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.arrowDown) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.preSurah) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.nextSurah) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.fontMinus) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.fontPlus) as ImageView)
        Utils.setTintColor(this, findViewById<View>(R.id.resetImg) as ImageView)

        findViewById<ImageView>(R.id.fontMinus).setBackground(Utils.getTintCircle(this))
        findViewById<ImageView>(R.id.fontPlus).setBackground(Utils.getTintCircle(this))
        findViewById<RelativeLayout>(R.id.reset).setBackground(Utils.getTintCircle(this))
        findViewById<LinearLayout>(R.id.topMenu).setBackground(Utils.getTopMenu(this))
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).setThumb(Utils.getThumb(this))

        var spinnerItems = resources.getStringArray(R.array.fontNames)
        Utils.setTintSpinner(
            this, spinnerItems, findViewById<Spinner>(R.id.fontName),
            findViewById<RelativeLayout>(R.id.fontNameParent)
        )

        spinnerItems = resources.getStringArray(R.array.quranTypes)
        Utils.setTintSpinner(
            this, spinnerItems, findViewById<Spinner>(R.id.quranType),
            findViewById<RelativeLayout>(R.id.quranTypeParent)
        )
    }

    /**
     * Wires the toolbar buttons; the prev and next handlers change surahNo directly and then
     * reload, and they refresh only the panels that are currently shown.
     */
    fun setClickListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                drawerToggle()
            }
        })
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                finish()
            }
        })
        findViewById<LinearLayout>(R.id.titleSurah).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                toggleSurahs()
            }
        })
        findViewById<ImageView>(R.id.favorites).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                toggleFavorites()
            }
        })
        findViewById<ImageView>(R.id.settings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                toggleSettings()
            }
        })
        findViewById<ImageView>(R.id.preSurah).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                // Decrementing from 1 wraps to 114, so stepping back from the first number lands
                // on the last.
                surahNo--
                if (surahNo < 1) surahNo = 114
                // The name is looked up again in the current language instead of being taken from
                // surahModels, so the title matches SettingsStore.getLanguage at the time of the
                // click.
                val surahModel = quranDbHandler!!.getSurahName(
                    SettingsStore.getLanguage(this@QuranHome),
                    surahNo
                )
                // When no name is found for the new number, nothing reloads, but surahNo keeps
                // the changed value.
                if (surahModel != null) {
                    surahName = surahModel.surahName
                    loadSurah()
                    // The open panel is refreshed so its highlighted entry follows the new
                    // surahNo.
                    if (findViewById<View>(R.id.quranSurahs).isShown) updateSurahs()
                    if (findViewById<View>(R.id.quranFavorites).isShown) updateFavorites()
                }
            }
        })
        findViewById<ImageView>(R.id.nextSurah).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                // Incrementing past 114 wraps to 1, mirroring the previous-surah handler.
                surahNo++
                if (surahNo > 114) surahNo = 1
                val surahModel = quranDbHandler!!.getSurahName(
                    SettingsStore.getLanguage(this@QuranHome),
                    surahNo
                )
                if (surahModel != null) {
                    surahName = surahModel.surahName
                    loadSurah()
                    if (findViewById<View>(R.id.quranSurahs).isShown) updateSurahs()
                    if (findViewById<View>(R.id.quranFavorites).isShown) updateFavorites()
                }
            }
        })
    }

    /**
     * Closing hides the shared containers and only this panel; opening also hides the other two
     * panels, clears their flags, and rebinds every settings control from SettingsStore, so the
     * controls reflect stored values each time the panel opens.
     */
    private fun toggleSettings() {
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.quranSettings).visibility = View.GONE
            settingsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.quranSettings).visibility = View.VISIBLE
            findViewById<View>(R.id.quranSurahs).visibility = View.GONE
            findViewById<View>(R.id.quranFavorites).visibility = View.GONE

            settingsMenuOpen = true
            favoritesMenuOpen = false
            surahsMenuOpen = false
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
     * The seek bar position is restored from the stored string; each progress change is saved at
     * once, but the text is restyled only when the drag ends.
     */
    private fun loadFontLineSpaceSettings() {
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).progress =
            Integer.parseInt(SettingsStore.getLineSpacing(this))
        findViewById<SeekBar>(R.id.lineSpacingSeekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Saving on every tick keeps SettingsStore current even if the drag is
                    // interrupted before onStopTrackingTouch.
                    SettingsStore.setLineSpacing(this@QuranHome, progress.toString())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Reads the value back from SettingsStore and applies the same formula as
                    // applyFontSettings; for example, progress 20 gives 20/20+0.5 = 1.5, which is
                    // scaled to 1.2 and used as both the extra spacing and the multiplier.
                    val lineSpacing = getQuranLineSpacing(SettingsStore.getLineSpacing(this@QuranHome).toFloat())
                    val scaledLineSpacing = lineSpacing * 0.8f
                    findViewById<TextView>(R.id.quran).setLineSpacing(scaledLineSpacing, scaledLineSpacing)
                }
            })
    }

    /**
     * The old listener is cleared before the new one is attached; the equality check inside keeps
     * the selection event that setSelection causes at the end from reloading the surah when the
     * stored version is unchanged.
     */
    private fun loadQuranVersionSettings() {
        findViewById<Spinner>(R.id.quranType).setOnItemSelectedListener(null)
        findViewById<Spinner>(R.id.quranType).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    Utils.rotateSpinner(view)
                    if (!SettingsStore.getQuranVersion(this@QuranHome).equals(position.toString())) {
                        SettingsStore.setQuranVersion(this@QuranHome, position.toString())
                        // The version index is read back from SettingsStore and mapped to a name
                        // in Constants.quranTypes, and that name then picks the matching stored
                        // font index.
                        val quranType: String =
                            Constants.quranTypes[Integer.parseInt(
                                SettingsStore.getQuranVersion(applicationContext)
                            )]
                        // Each known type name is matched to its own font index, Tajweed uses
                        // "11", and any name not listed falls back to "3".
                        if (quranType == "Bazzi") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "1"
                        ) else if (quranType == "Doori") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "2"
                        ) else if (quranType == "Hafs") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "3"
                        ) else if (quranType == "Nastaleeq") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "4"
                        ) else if (quranType == "Qaloon") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "5"
                        ) else if (quranType == "Qumbul") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "6"
                        ) else if (quranType == "Shouba") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "7"
                        ) else if (quranType == "Soosi") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "8"
                        ) else if (quranType == "Warsh") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "9"
                        ) else if (quranType == "Tajweed") SettingsStore.setQuranFontName(
                            this@QuranHome,
                            "11"
                        ) else SettingsStore.setQuranFontName(this@QuranHome, "3")
                        // The font spinner is rebound so that it shows the font index just stored;
                        // its own equality guard then sees a match, so the change reloads the text
                        // only once, through the loadSurah call below.
                        loadFontNameSettings()
                        loadSurah()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        // Selects the stored version; the resulting onItemSelected finds the stored value equal to
        // the position and does nothing.
        findViewById<Spinner>(R.id.quranType).setSelection(Integer.parseInt(SettingsStore.getQuranVersion(this)))
    }

    /**
     * The listener is removed before isChecked is set, so restoring the stored value does not
     * count as a user change; it is then reattached and the switch style is applied once up front.
     */
    private fun loadFontArabicNumSettings() {
        findViewById<SwitchCompat>(R.id.fontArabicNumbers).setOnCheckedChangeListener(null)
        if (SettingsStore.getQuranFontArabicNumbers(this)) findViewById<SwitchCompat>(R.id.fontArabicNumbers)
            .isChecked = true else findViewById<SwitchCompat>(R.id.fontArabicNumbers).isChecked =
            false
        findViewById<SwitchCompat>(R.id.fontArabicNumbers).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                Utils.setSwitchStyle(
                    this@QuranHome,
                    findViewById<SwitchCompat>(R.id.fontArabicNumbers)
                )
                // Reloads only when the new state differs from the stored one, because the number
                // format is built into the text by loadSurah rather than applied as a style.
                if (SettingsStore.getQuranFontArabicNumbers(this@QuranHome) != isChecked) {
                    SettingsStore.setQuranFontArabicNumbers(this@QuranHome, isChecked)
                    loadSurah()
                }
            }
        })
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontArabicNumbers))
    }

    /**
     * Uses the same clear, set, reattach order as the Arabic numbers switch, so restoring the
     * stored state does not trigger a reload.
     */
    private fun loadFontDiacriticsSettings() {
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener(null)
        if (SettingsStore.getQuranFontDiacritics(this)) findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked =
            true else findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = false
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                Utils.setSwitchStyle(
                    this@QuranHome,
                    findViewById<SwitchCompat>(R.id.fontDiacritics)
                )
                if (SettingsStore.getQuranFontDiacritics(this@QuranHome) != isChecked) {
                    // Diacritics decide which ayah text getSurahAyahs returns, so a full loadSurah
                    // is needed rather than only applyFontSettings.
                    SettingsStore.setQuranFontDiacritics(this@QuranHome, isChecked)
                    loadSurah()
                }
            }
        })
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontDiacritics))
    }

    /**
     * The spinner position equals the stored font index, which is parsed back with
     * Integer.parseInt when the selection is restored below.
     */
    private fun loadFontNameSettings() {
        findViewById<Spinner>(R.id.fontName).setOnItemSelectedListener(null)
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    Utils.rotateSpinner(view)
                    // The equality guard stops the selection event caused by setSelection, or by
                    // the version spinner's rebinding, from saving again and reloading.
                    if (!SettingsStore.getQuranFontName(this@QuranHome).equals(position.toString())) {
                        SettingsStore.setQuranFontName(this@QuranHome, position.toString())
                        loadSurah()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        findViewById<Spinner>(R.id.fontName).setSelection(Integer.parseInt(SettingsStore.getQuranFontName(this)))
    }

    /**
     * Unlike the other switches, this handler has no equality guard: every change saves the value
     * and reapplies the fonts, which restyles the existing text without reloading it.
     */
    private fun loadFontBoldSettings() {
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)
        if (SettingsStore.getQuranFontBold(this)) findViewById<SwitchCompat>(R.id.fontBold).isChecked =
            true else findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                Utils.setSwitchStyle(
                    this@QuranHome,
                    findViewById<SwitchCompat>(R.id.fontBold)
                )
                SettingsStore.setQuranFontBold(this@QuranHome, isChecked)
                showProgress()
                // The posted task runs after the current click handling returns, so whatever
                // showProgress displays can appear before applyFontSettings does its work.
                Handler().post(object : Runnable {
                    override fun run() {
                        applyFontSettings()
                        hideProgress()
                    }
                })
            }
        })
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontBold))
    }

    /**
     * Shows the stored size with localized digits and wires the plus, minus and reset buttons;
     * each button saves the new size, updates the label, and restyles through a posted
     * applyFontSettings.
     */
    private fun loadFontSizeSettings() {
        findViewById<TextView>(R.id.fontSize)
            .setText(Utils.getLocaleString(this, SettingsStore.getQuranFontSize(this)))
        findViewById<ImageView>(R.id.fontPlus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                // The size is read from SettingsStore on every click rather than kept in a field,
                // so all three buttons work from the same stored value.
                var fontSize: Int = Integer.parseInt(SettingsStore.getQuranFontSize(this@QuranHome))
                fontSize = fontSize + 1
                SettingsStore.setQuranFontSize(this@QuranHome, (fontSize).toString())
                findViewById<TextView>(R.id.fontSize)
                    .setText(Utils.getLocaleString(this@QuranHome, (fontSize).toString()))
                showProgress()
                Handler().post(object : Runnable {
                    override fun run() {
                        applyFontSettings()
                        hideProgress()
                    }
                })
            }
        })
        findViewById<ImageView>(R.id.fontMinus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                var fontSize: Int = Integer.parseInt(SettingsStore.getQuranFontSize(this@QuranHome))
                fontSize = fontSize - 1
                // Clamps the lower end, so a stored 10 stays at 10 instead of dropping to 9.
                if (fontSize < 10) fontSize = 10
                SettingsStore.setQuranFontSize(this@QuranHome, fontSize.toString())
                findViewById<TextView>(R.id.fontSize)
                    .setText(Utils.getLocaleString(this@QuranHome, fontSize.toString()))
                showProgress()
                Handler().post(object : Runnable {
                    override fun run() {
                        applyFontSettings()
                        hideProgress()
                    }
                })
            }
        })
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.clickEffect(v)
                // Stores SettingsStore.defaultFontSize and then reads it back for the label, so
                // the label shows exactly what was saved.
                SettingsStore.setQuranFontSize(this@QuranHome, SettingsStore.defaultFontSize)
                findViewById<TextView>(R.id.fontSize)
                    .setText(
                        Utils.getLocaleString(
                            this@QuranHome, SettingsStore.getQuranFontSize(
                                this@QuranHome
                            )
                        )
                    )
                showProgress()
                Handler().post(object : Runnable {
                    override fun run() {
                        applyFontSettings()
                        hideProgress()
                    }
                })
            }
        })
    }

    /**
     * Opening rebuilds the favorites adapter and sets the item click listener each time; closing
     * only hides the views and clears the flag.
     */
    fun toggleFavorites() {
        if (favoritesMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.quranFavorites).visibility = View.GONE
            favoritesMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.quranFavorites).visibility = View.VISIBLE
            findViewById<View>(R.id.quranSurahs).visibility = View.GONE
            findViewById<View>(R.id.quranSettings).visibility = View.GONE

            favoritesMenuOpen = true
            settingsMenuOpen = false
            surahsMenuOpen = false

            showFavorites()
            findViewById<ListView>(R.id.favoritesList)
                .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // The position indexes favoriteModels directly, so this lookup depends on
                        // the list still matching the adapter's data when the item is clicked.
                        val favoriteSurah =
                            favoriteModels[(position)]
                        surahNo = favoriteSurah.surahNo
                        surahName = favoriteSurah.surahName
                        // Closes the panel first; the reload is delayed by 500 ms and runs after
                        // the panel has been hidden.
                        toggleFavorites()
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                loadSurah()
                                // Refills the list in place so that the new current surah moves to
                                // the top for the next time the panel opens.
                                updateFavorites()
                            }
                        }, 500)
                    }
                })
        }
    }

    /**
     * Rebuilds favoriteModels from SettingsStore and passes it to an existing adapter; before the
     * panel is first opened, the adapter is null and only the list is refilled.
     */
    fun updateFavorites() {
        fillFavorites()
        if (favoritesAdapter != null) {
            favoritesAdapter!!.updateData(favoriteModels)
        }
    }

    /**
     * A new adapter is created on each open, so any earlier adapter instance is dropped.
     */
    private fun showFavorites() {
        fillFavorites()
        favoritesAdapter = FavoriteSurahsAdapter(this, favoriteModels)
        findViewById<ListView>(R.id.favoritesList).adapter = favoritesAdapter
    }

    /**
     * Follows the same open and close pattern as toggleFavorites, using the surah list panel and
     * surahsMenuOpen.
     */
    fun toggleSurahs() {
        if (surahsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.quranSurahs).visibility = View.GONE
            surahsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.quranSurahs).visibility = View.VISIBLE
            findViewById<View>(R.id.quranSettings).visibility = View.GONE
            findViewById<View>(R.id.quranFavorites).visibility = View.GONE
            surahsMenuOpen = true
            settingsMenuOpen = false
            favoritesMenuOpen = false

            showSurahs()
            findViewById<ListView>(R.id.surahsList)
                .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // List positions are 0-based while surah numbers are 1-based, so position
                        // 0 selects surah 1.
                        surahNo = position + 1
                        surahName = surahModels[position].surahName
                        // Hides the panel before the delayed reload, just as the favorites click
                        // handler does.
                        toggleSurahs()
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                loadSurah()
                                updateSurahs()
                            }
                        }, 500)
                    }
                })
        }
    }

    /**
     * Passes only the new number to the adapter, which keeps the same surahModels list; it does
     * nothing while no adapter exists.
     */
    fun updateSurahs() {
        if (surahsAdapter != null) {
            surahsAdapter!!.updateSurahs(surahNo)
        }
    }

    /**
     * Scrolls the list to index surahNo-1 so the current surah is visible when the panel opens.
     */
    private fun showSurahs() {
        surahsAdapter = SurahsAdapter(this, surahModels, surahNo)
        findViewById<ListView>(R.id.surahsList).adapter = surahsAdapter
        findViewById<ListView>(R.id.surahsList).setSelection(surahNo - 1)
    }

    /**
     * The old list is cleared and the field is then pointed at the list returned by getSurahNames,
     * in the current language.
     */
    private fun fillSurahs() {
        surahModels.clear()
        surahModels = quranDbHandler!!.getSurahNames(
            this,
            SettingsStore.getLanguage(this)
        )
    }

    /**
     * Builds the favorites panel with the current surah first, whether or not it is a favorite,
     * followed by every stored favorite except the current one.
     */
    private fun fillFavorites() {
        favoriteModels.clear()
        //this surah
        val currentSurah = quranDbHandler!!.getSurahName(
            SettingsStore.getLanguage(this),
            surahNo
        )
        // The favorite flag comes from SettingsStore.isFavorite, so the current surah can appear
        // here marked as not favorite.
        favoriteModels.add(
            FavoriteSurahModel(
                this.surahNo,
                currentSurah!!.surahName,
                SettingsStore.isFavorite(this, surahNo.toString())
            )
        )

        //Other surahs
        val favoriteSurahs =
            SettingsStore.getFavoriteSurahs(this)
        // The stored value is a comma-separated list of numbers; for example, "5,2," with surahNo
        // 2 produces entries for 2 and then 5, because the empty token after the last comma and
        // the current surah's "2" are both skipped.
        for (favoriteSurahNo in favoriteSurahs!!.split(",")) {
            // Skips empty tokens, which appear with a trailing comma or when no favorites are
            // stored, because Integer.parseInt would throw on them.
            if (favoriteSurahNo.length != 0) {
                // Compares as strings, so a stored token must be written exactly as
                // surahNo.toString() to be treated as the current surah.
                if (!favoriteSurahNo.equals(surahNo.toString())) {
                    val surah =
                        quranDbHandler!!.getSurahName(
                            SettingsStore.getLanguage(this),
                            Integer.parseInt(favoriteSurahNo)
                        )
                    favoriteModels.add(
                        FavoriteSurahModel(
                            Integer.parseInt(favoriteSurahNo), surah!!.surahName,
                            SettingsStore.isFavorite(this, favoriteSurahNo)
                        )
                    )
                }
            }
        }
    }

    /**
     * Loads the ayahs for surahNo and builds one string in the callback; the stored version index
     * picks the text type, and the Tajweed type always requests diacritics, whatever the switch
     * says.
     */
    fun loadSurah() {
        val quranType: String =
            Constants.quranTypes[Integer.parseInt(SettingsStore.getQuranVersion(this))]
        var diacritics = SettingsStore.getQuranFontDiacritics(this)
        if (quranType == "Tajweed") diacritics = true
        quranDbHandler!!.getSurahAyahs(
            quranType, diacritics, surahNo,
            object : DiacriticsResult {
                // All rendering happens here once getSurahAyahs hands back the models, so the
                // title, the bismillah line and the text are all updated only after the data
                // arrives.
                override fun diacriticsResult(models: ArrayList<AyahModel>) {
                    ayahModels = models
                    val sb = StringBuilder()
                    for (model in ayahModels) {
                        sb.append(model.quran)
                        // The ayah number goes through Utils.getArabicString, and a reversed copy
                        // is kept in endAyahNoArabic; for ayah 12, the two digits in that copy
                        // come out in reverse order compared with the getArabicString result.
                        val ayahNoStr: String = String.format("%d", model.ayahNo)
                        var endAyahNo = Utils.getArabicString(ayahNoStr)
                        var endAyahNoArabic = StringBuffer(endAyahNo)
                        endAyahNoArabic.reverse()
                        if (!SettingsStore.getQuranFontArabicNumbers(this@QuranHome))
                            // With Arabic numbers off, the marker uses the Utils.getEnglishString
                            // form, and the reversed copy is not used.
                            endAyahNo = Utils.getEnglishString((model.ayahNo).toString())

                        // Fonts 0, 10 and 11
                        if (SettingsStore.getQuranFontName(this@QuranHome).equals("0") ||
                            SettingsStore.getQuranFontName(this@QuranHome).equals("10") ||
                            SettingsStore.getQuranFontName(this@QuranHome).equals("11")
                        ) {

                            // For fonts "0", "10" and "11": with Arabic numbers off, the number is
                            // wrapped in the two escaped marks; with them on, the Hafs type gets
                            // the bare reversed number and other types get the reversed number
                            // wrapped in the marks.
                            if (!SettingsStore.getQuranFontArabicNumbers(this@QuranHome))
                                sb.append(" " + "\uFD3F" + endAyahNo + "\uFD3E" + " ")
                            else if (quranType == "Hafs") sb.append(
                                " " +
                                        endAyahNoArabic + " "
                            )
                            else sb.append(
                                " " + "\uFD3F" +
                                        endAyahNoArabic + "\uFD3E" + " "
                            )
                        } else {

                            // Every other font
                            if (!SettingsStore.getQuranFontArabicNumbers(this@QuranHome))
                                // For other fonts, the marks wrap only the non-Arabic number, and
                                // the reversed Arabic number is added bare; each marker is padded
                                // with a space on both sides.
                                sb.append(" " + "\uFD3F" + endAyahNo + "\uFD3E" + " ")
                            else sb.append(
                                " " +
                                        endAyahNoArabic + " "
                            )
                        }
                    }
                    // The count is taken from the model list, not from the built text, so the
                    // title shows how many ayahs were loaded.
                    ayahCount = ayahModels.size
                    loadTitle()

                    // The separate bismillah line is hidden for surah numbers 1 and 9 and shown
                    // for every other number.
                    if (surahNo == 1 || surahNo == 9) findViewById<TextView>(R.id.bismillah).visibility =
                        View.GONE else {
                        findViewById<TextView>(R.id.bismillah).visibility = View.VISIBLE
                        var font: Typeface? =
                            Utils.getFontStyleByName(this@QuranHome, "fonts/bazzi.otf")
                        // This line always uses the "simple" text, the bazzi.otf font and the
                        // stored diacritics switch, so it does not follow the version or font
                        // chosen for the main text.
                        findViewById<TextView>(R.id.bismillah).text = quranDbHandler!!.getBismillah(
                            "simple",
                            SettingsStore.getQuranFontDiacritics(this@QuranHome)
                        )
                        findViewById<TextView>(R.id.bismillah).setTypeface(font)
                    }
                    // Tajweed text is treated as HTML and parsed off the main thread; each branch
                    // then sets the text, restores the scroll and applies the fonts in the same
                    // order.
                    if (quranType == "Tajweed") LoadFromHtmlTask(text = sb.toString()).execute()
                    else {
                        showProgress()
                        // Posting the work lets whatever showProgress displays appear before the
                        // long text is set and laid out.
                        Handler().post(object : Runnable {
                            override fun run() {
                                findViewById<TextView>(R.id.quran).text = sb.toString()
                                // Scrolling is posted again inside scrollToPosition, so it happens
                                // after the new text has been laid out.
                                scrollToPosition()
                                applyFontSettings()
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    findViewById<TextView>(R.id.quran).justificationMode =
                                        Layout.JUSTIFICATION_MODE_INTER_WORD
                                }
                                hideProgress()
                            }
                        })
                    }
                }
            })
    }

    /**
     * Applies size, typeface, weight and line spacing to the existing text from SettingsStore
     * without reloading it; the base typeface must be set first, because the bold or normal step
     * derives its typeface from the current one.
     */
    fun applyFontSettings() {
        findViewById<TextView>(R.id.quran)
            .setTextSize(java.lang.Float.parseFloat(SettingsStore.getQuranFontSize(this)))
        findViewById<TextView>(R.id.quran)
            .setTypeface(Utils.getFontStyle(this, SettingsStore.getQuranFontName(this)))
        if (SettingsStore.getQuranFontBold(this)) {
            // When bold is on with the Hafs version, the whole typeface is swapped for the
            // HafsB.ttf file; for other versions, the bold style is derived from the typeface set
            // just above.
            if (Constants.quranTypes[Integer.parseInt(SettingsStore.getQuranVersion(this))] == "Hafs") {
                findViewById<TextView>(R.id.quran).setTypeface(
                    Utils.getFontStyleByName(
                        this,
                        "fonts/HafsB.ttf"
                    )
                )
            } else
                findViewById<TextView>(R.id.quran).setTypeface(
                    findViewById<TextView>(R.id.quran).getTypeface(),
                    Typeface.BOLD
                )
        } else findViewById<TextView>(R.id.quran).setTypeface(
            findViewById<TextView>(R.id.quran).getTypeface(),
            Typeface.NORMAL
        )
        // The stored seek bar value becomes value/20 + 0.5 and is then scaled by 0.8; for example,
        // 10 gives 1.0 and then 0.8.
        val lineSpacing = getQuranLineSpacing(SettingsStore.getLineSpacing(this).toFloat())
        val scaledLineSpacing = lineSpacing * 0.8f
        findViewById<TextView>(R.id.quran).setLineSpacing(scaledLineSpacing, scaledLineSpacing)
    }

    /**
     * Builds the title as the localized number, a dash, and the name with line breaks removed; for
     * example, surah 2 with a name containing a newline is shown on one line as the number, a dash
     * and the joined name.
     */
    fun loadTitle() {
        findViewById<TextView>(R.id.surahName).text = Utils.getLocaleString(
            this, (surahNo).toString()
        ) + "-" + surahName.replace("\n", "")
        findViewById<TextView>(R.id.ayahCount).text =
            "(" + Utils.getLocaleString(this, ayahCount.toString()) + ")"
    }

    /**
     * Reapplies the stored locale, the frame padding and the ad after a configuration change,
     * because the activity handles the change itself instead of being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.setLocale(this@QuranHome, SettingsStore.getLanguage(this))
        Utils.setFramePaddingsQuran(this, findViewById<ScrollView>(R.id.main))
        loadAdmobAd()
    }

    /**
     * Saves the bookmark that onCreate and scrollToPosition read later; the scroll offset is taken
     * from the main ScrollView while it is still attached to this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (quranDbHandler != null) quranDbHandler!!.close()
        SettingsStore.setBookmarkSurahNo(this, surahNo.toString())
        SettingsStore.setBookmarkSurahScrollY(
            this,
            findViewById<ScrollView>(R.id.main).getScrollY().toString()
        )
    }

    /**
     * The stored offset is used once: after scrolling, it is reset to "0", so later surah loads in
     * the same session start at the top.
     */
    fun scrollToPosition() {
        findViewById<ScrollView>(R.id.main).post(object : Runnable {
            override fun run() {
                // Runs inside a post on the ScrollView so it takes effect after the new text has
                // been measured; an earlier call could be limited by the previous content height.
                findViewById<ScrollView>(R.id.main).scrollTo(0,
                    Integer.parseInt(SettingsStore.getBookmarkSurahScrollY(this@QuranHome)))
                SettingsStore.setBookmarkSurahScrollY(this@QuranHome, "0")
            }
        })
    }

    /**
     * Maps the seek bar value linearly: 0 gives 0.5, 10 gives 1.0 and 20 gives 1.5, before callers
     * apply the 0.8 scale.
     */
    private fun getQuranLineSpacing(lineSpacing: Float): Float {
        return (lineSpacing / 20) + 0.5f
    }

    /**
     * Inner task that parses Tajweed markup off the main thread; the text comes from the
     * constructor, and the execute parameters are not used.
     */
    inner class LoadFromHtmlTask(internal var text: String) :
        AsyncTask<String, CharSequence, CharSequence>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        protected override fun doInBackground(vararg strings: String): CharSequence? {
            // trimIndent strips common leading whitespace and blank first and last lines before
            // parsing.
            val html = text.trimIndent()
            // FROM_HTML_MODE_COMPACT is used on API 24 and above; older devices use the
            // single-argument fromHtml.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT
            ) else Html.fromHtml(html)
        }

        /**
         * Runs on the main thread, so it can hide the progress and set the spanned text; it then
         * repeats the scroll, font and justification steps of the plain-text path.
         */
        override fun onPostExecute(spanned: CharSequence) {
            super.onPostExecute(spanned)
            hideProgress()
            findViewById<TextView>(R.id.quran).text = spanned
            scrollToPosition()
            applyFontSettings()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<TextView>(R.id.quran).justificationMode =
                    Layout.JUSTIFICATION_MODE_INTER_WORD
            }
        }
    }
}
