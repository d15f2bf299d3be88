/*
 * Shows a two-level browser of hadith collections and their books, read through an index database
 * helper, and opens HadithDetail for the chosen entry. onCreate themes the views, creates the
 * helper, wires the toolbar and then fills the collections list. Tapping a collection swaps to the
 * books panel, and the back arrow or system back returns to collections before leaving the
 * activity. The toolbar switches between a search panel and a settings panel, which two flags keep
 * from being open together. Each settings control saves its value to SettingsStore and then calls
 * refreshList so the adapter on screen redraws.
 */
package com.valnozo.hadith

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.hadith.adapter.BooksAdapter
import com.valnozo.hadith.adapter.CollectionAdapter
import com.valnozo.hadith.database.HadithIndexDbHelper
import com.valnozo.hadith.model.DbBookModel
import com.valnozo.hadith.model.DbCollectionModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

class HadithHome : BaseActivity() {

    /**
     * Replaced with a new list on every loadCollections call; the item click handler reads this
     * field at click time, so it must hold the same list the current adapter shows.
     */
    var colModels = ArrayList<DbCollectionModel>()
    /**
     * Replaced by each loadBooks call and indexed by the book click handler, so it has to match
     * the books adapter's data.
     */
    var bookModels = ArrayList<DbBookModel>()
    /**
     * Set in onCreate before loadCollections runs; both loaders dereference it with !!, so calling
     * them before onCreate sets it would throw.
     */
    var indexDbHandler: HadithIndexDbHelper? = null
    var collectionAdapter: CollectionAdapter? = null
    var booksAdapter: BooksAdapter? = null
    /**
     * Opening either panel sets its own flag and clears the other, so the next tap on the other
     * button opens its panel instead of closing it.
     */
    var searchMenuOpen = false
    var settingsMenuOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_hadith_home)
        themeSettings()
        // Must come before loadCollections, which queries this helper straight away.
        indexDbHandler = HadithIndexDbHelper(this)
        setClickListener()
        loadCollections()
    }

    private fun themeSettings() {
        val ctx = this
        Utils.setTintColor(ctx, findViewById(R.id.menu))
        Utils.setTintColor(ctx, findViewById(R.id.back))
        Utils.setTintColor(ctx, findViewById(R.id.search))
        Utils.setTintColor(ctx, findViewById(R.id.settings))
        Utils.setTintColor(ctx, findViewById(R.id.fontMinus))
        Utils.setTintColor(ctx, findViewById(R.id.fontPlus))
        Utils.setTintColor(ctx, findViewById(R.id.resetImg))

        findViewById<ImageView>(R.id.fontMinus).setBackground(Utils.getTintCircle(ctx))
        findViewById<ImageView>(R.id.fontPlus).setBackground(Utils.getTintCircle(ctx))
        findViewById<RelativeLayout>(R.id.reset).setBackground(Utils.getTintCircle(ctx))

        findViewById<LinearLayout>(R.id.topMenu).setBackground(Utils.getTopMenu(ctx))
        findViewById<LinearLayout>(R.id.collectionsPanel).setBackground(Utils.getHomeBlockDrawable(ctx))
        findViewById<LinearLayout>(R.id.primaryTop).setBackground(Utils.getPrimaryTopRound(ctx))
        findViewById<LinearLayout>(R.id.whiteBlockBottom).setBackground(Utils.getWhiteBlockBottomRound(ctx))
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).thumb = Utils.getThumb(ctx)

        val fontNamesTafsir = resources.getStringArray(R.array.fontNamesTafsir)
        Utils.setTintSpinner(ctx, fontNamesTafsir, findViewById(R.id.fontName), findViewById<RelativeLayout>(R.id.fontNameParent))
    }

    /**
     * Called from onCreate and again from handleBack; each call re-queries the database and builds
     * a fresh adapter and click listener instead of reusing the old ones.
     */
    private fun loadCollections() {
        findViewById<LinearLayout>(R.id.collectionsPanel).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.booksPanel).visibility = View.GONE

        colModels = indexDbHandler!!.collections
        collectionAdapter = CollectionAdapter(this, colModels)
        findViewById<ListView>(R.id.listView).adapter = collectionAdapter

        // Clicks are matched by list position, so which collections skip the book list depends on
        // the order the database returns them in.
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            val mod = colModels[position]
            if (position == 11 || position == 12) { // these collections open directly, without a book list
                val intent = Intent(this, HadithDetail::class.java)
                intent.putExtra("id_col", mod.id_col)
                // No book was chosen for these collections, so 0 is sent as the book id together
                // with the collection id.
                intent.putExtra("id_book", 0)
                startActivity(intent)
            } else {
                // A null Arabic name falls back to an empty title instead of failing.
                loadBooks(mod.id_col, mod.name_ar ?: "")
            }
        }
    }

    /**
     * The click listener captures idCol, so every book tapped in this panel opens under the
     * collection that was loaded here.
     */
    private fun loadBooks(idCol: String, nameCol: String) {
        findViewById<LinearLayout>(R.id.collectionsPanel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.booksPanel).visibility = View.VISIBLE

        findViewById<TextView>(R.id.colName).text = nameCol
        setColNameTypeface()
        bookModels = indexDbHandler!!.getCollectionBooks(idCol)
        booksAdapter = BooksAdapter(this, bookModels)
        findViewById<ListView>(R.id.listViewBooks).adapter = booksAdapter

        findViewById<ListView>(R.id.listViewBooks).setOnItemClickListener { _, _, position, _ ->
            val mod = bookModels[position]
            val intent = Intent(this, HadithDetail::class.java)
            intent.putExtra("id_col", idCol)
            intent.putExtra("id_book", mod.id_book)
            startActivity(intent)
        }
    }

    /**
     * The typeface is read back after the first assignment so that the bold style is built on the
     * Tafsir face instead of the previous one.
     */
    private fun setColNameTypeface() {
        val face = Utils.getFontStyleTafsir(this, "1")
        findViewById<TextView>(R.id.colName).typeface = face
        findViewById<TextView>(R.id.colName).setTypeface(
            findViewById<TextView>(R.id.colName).typeface, Typeface.BOLD
        )
    }

    private fun setClickListener() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.menu))
            drawerToggle()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.back))
            handleBack()
        }
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.settings))
            toggleHadithSettings()
        }
        findViewById<ImageView>(R.id.search).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.search))
            toggleSearchPanel()
        }
    }

    /**
     * Closing hides the top menu, testView and the search panel together; opening also hides the
     * settings panel so only one panel shows at a time.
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
     * Each time the panel opens, every control is reloaded from SettingsStore and its listener is
     * bound again, so the controls show the stored values.
     */
    private fun toggleHadithSettings() {
        if (settingsMenuOpen) {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.testView).visibility = View.GONE
            findViewById<View>(R.id.hadithSettings).visibility = View.GONE
            settingsMenuOpen = false
        } else {
            findViewById<LinearLayout>(R.id.topMenu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testView).visibility = View.VISIBLE
            findViewById<View>(R.id.hadithSettings).visibility = View.VISIBLE
            findViewById<View>(R.id.searchPanel).visibility = View.GONE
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

    private fun loadFontEngTranslation() {
        // The listener is removed before isChecked is set, so restoring the saved value neither
        // writes it back nor refreshes the list.
        findViewById<SwitchCompat>(R.id.englishTrans).setOnCheckedChangeListener(null)
        if (SettingsStore.isHadithEngTranslation(this)) {
            findViewById<SwitchCompat>(R.id.englishTrans).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.englishTrans).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.englishTrans).setOnCheckedChangeListener { _, b ->
            Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.englishTrans))
            // The value is saved and the list refreshed only when it differs from the stored one,
            // so repeated events with the same state do nothing.
            if (SettingsStore.isHadithEngTranslation(this) != b) {
                SettingsStore.setHadithEngTranslation(this, b)
                refreshList()
            }
        }
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.englishTrans))
    }

    private fun loadFontLineSpaceSettings() {
        // The stored spacing is a string; a value that does not parse as an integer makes toInt
        // throw NumberFormatException.
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).progress = SettingsStore.getHadithLineSpacing(this).toInt()
        findViewById<SeekBar>(R.id.lineSpacingSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Each drag step is saved, but the list redraws only when the touch ends, so
                // dragging from 2 to 8 writes six values and refreshes once.
                SettingsStore.setHadithLineSpacing(this@HadithHome, i.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshList()
            }
        })
    }

    private fun loadFontDiacriticsSettings() {
        // Same order as the translation switch: detach the listener, restore the state, then
        // attach the listener again.
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener(null)
        if (SettingsStore.getHadithFontDiacritics(this)) {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontDiacritics).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontDiacritics).setOnCheckedChangeListener { _, b ->
            Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontDiacritics))
            if (SettingsStore.getHadithFontDiacritics(this) != b) {
                SettingsStore.setHadithFontDiacritics(this, b)
                refreshList()
            }
        }
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontDiacritics))
    }

    private fun loadFontNameSettings() {
        // The listener is cleared before setSelection so that restoring the stored index does not
        // write to the store.
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = null
        findViewById<Spinner>(R.id.fontName).setSelection(SettingsStore.getHadithFontName(this).toInt())
        findViewById<Spinner>(R.id.fontName).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                Utils.rotateSpinner(view)
                // A selection event can still arrive for the index that is already stored; this
                // early return skips the write and the refresh in that case.
                if (SettingsStore.getHadithFontName(this@HadithHome).equals(i.toString())) return
                SettingsStore.setHadithFontName(this@HadithHome, i.toString())
                refreshList()
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Restored the same way as the other switches, with the listener detached while isChecked is
     * set.
     */
    private fun loadFontBoldSettings() {
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener(null)
        if (SettingsStore.getHadithFontBold(this)) {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.fontBold).isChecked = false
        }
        findViewById<SwitchCompat>(R.id.fontBold).setOnCheckedChangeListener { _, b ->
            Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontBold))
            // Unlike the other two switches, this one has no equality check: every change saves
            // the value and refreshes the list.
            SettingsStore.setHadithFontBold(this, b)
            refreshList()
        }
        Utils.setSwitchStyle(this, findViewById<SwitchCompat>(R.id.fontBold))
    }

    private fun loadFontSizeSettings() {
        findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this, SettingsStore.getHadithFontSize(this))
        findViewById<ImageView>(R.id.fontPlus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontPlus))
            // Parses the stored string each time, so a change made by the other button is always
            // the base for this step.
            var size = SettingsStore.getHadithFontSize(this).toInt()
            size += 1
            SettingsStore.setHadithFontSize(this, size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this, size.toString())
            refreshList()
        }
        findViewById<ImageView>(R.id.fontMinus).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.fontMinus))
            var size = SettingsStore.getHadithFontSize(this).toInt()
            size -= 1
            // Decreasing has a floor of 10 and increasing has no ceiling; from 10, a tap gives 9,
            // which is raised back to 10 and still saved and refreshed.
            if (size < 10) size = 10
            SettingsStore.setHadithFontSize(this, size.toString())
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this, size.toString())
            refreshList()
        }
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            Utils.clickEffect(findViewById(R.id.reset))
            // The label is then filled from the stored value, so it shows what SettingsStore
            // returns after the reset.
            SettingsStore.setHadithFontSize(this, SettingsStore.defaultFontSize)
            findViewById<TextView>(R.id.fontSize).text = Utils.getLocaleString(this, SettingsStore.getHadithFontSize(this))
            refreshList()
        }
    }

    /**
     * booksAdapter is set whenever booksPanel is visible, because only loadBooks shows that panel.
     * isShown is false if any parent is hidden, and in that case the collections adapter is
     * refreshed.
     */
    private fun refreshList() {
        if (findViewById<LinearLayout>(R.id.booksPanel).isShown) {
            booksAdapter!!.notifyDataSetChanged()
        } else {
            collectionAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * System back uses the same path as the toolbar back arrow.
     */
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * From the books panel this returns to the collection list, which re-queries the database.
     * Otherwise the default back handling runs and leaves the activity.
     */
    private fun handleBack() {
        if (findViewById<LinearLayout>(R.id.booksPanel).isShown) {
            loadCollections()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is closed when the activity is destroyed; it is not reopened, so no query may
        // run after this point.
        indexDbHandler?.close()
    }
}
