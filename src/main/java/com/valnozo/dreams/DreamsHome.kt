/*
 * Shows a dream-dictionary home screen where the user picks Arabic or English, browses the dream
 * books for that language in a list, and browses letters in a grid. Tapping a letter or submitting
 * a search opens DreamsList, passing the letter or keyword and a language code as extras. The
 * language field is the shared state: the language buttons change it and then rebuild both lists
 * through loadBooks and loadAlphabets. onResume restyles the toggle buttons from the same field.
 */
package com.valnozo.dreams

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.dreams.adapter.AlphabetsAdapter
import com.valnozo.dreams.adapter.BooksAdapter
import com.valnozo.dreams.model.AlphabetModel
import com.valnozo.dreams.model.BookModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

/**
 * Every view lookup goes through findViewById on the layout set in onCreate, so no helper here may
 * run before replaceContentLayout.
 */
class DreamsHome : BaseActivity() {

    // 1 = Arabic, 2 = English
    var language: Int = 1
    /**
     * Cleared and refilled in place by loadBooks; the same list object is handed to each new
     * BooksAdapter.
     */
    var bookModels = ArrayList<BookModel>()
    /**
     * The grid click listener indexes this list by the clicked position, so its order must match
     * the order the adapter shows.
     */
    var alphabetModels = ArrayList<AlphabetModel>()

    /**
     * Both adapters are null until onCreate runs, and a new one replaces the old on every language
     * switch.
     */
    var booksAdapter: BooksAdapter? = null
    var alphabetsAdapter: AlphabetsAdapter? = null

    /**
     * Order matters: the layout must be in place before themeSettings and setClickListeners look
     * up views. The first loadBooks and loadAlphabets calls run with the default language 1.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        replaceContentLayout(R.layout.activity_dreams_home)

        themeSettings()
        setClickListeners()

        loadBooks()
        loadAlphabets()

        var editText = findViewById<View>(R.id.searchText) as EditText
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled. Returning false for any other
                // action leaves that action to the system's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    var searchField = findViewById<EditText>(R.id.searchText)
                    // An empty field returns false and opens nothing. Text made only of spaces is
                    // not empty, so it is still sent as a keyword.
                    if (searchField.text.toString().length == 0) {
                        return false
                    } else {
                        Utils.hideKeyboard(this@DreamsHome)
                        // viewType 2 puts the text under the "keyword" extra instead of "letter".
                        showDreamsList(findViewById<EditText>(R.id.searchText).text.toString(), 2)
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun themeSettings() {
        val context = this@DreamsHome

        Utils.setTintColor(context, findViewById(R.id.menu))
        Utils.setTintColor(context, findViewById(R.id.back))

        Utils.setIconColor(context, findViewById(R.id.toggleBrowsePanel))

        findViewById<EditText>(R.id.searchText).background = Utils.getFieldRoundDark(context)
        // The dark text colour is applied only in dark theme. In light theme the field keeps the
        // layout's own text colour.
        if (Utils.isDarkTheme(context)) {
            Utils.setDarkFieldTextColor(context, findViewById(R.id.searchText))
        }
    }

    // viewType 1 browses by starting letter, anything else searches by keyword
    private fun showDreamsList(keyword: String, viewType: Int) {
        var intent = Intent(this@DreamsHome, DreamsList::class.java)
        if (viewType == 1) {
            intent.putExtra("letter", keyword)
        } else {
            intent.putExtra("keyword", keyword)
        }
        // The second putExtra with the same key replaces this value. For example, in Arabic mode a
        // keyword for which Utils.isEnglish returns true is sent with selectedLanguage 2 instead
        // of 1.
        intent.putExtra("selectedLanguage", language)
        if (Utils.isEnglish(keyword)) {
            intent.putExtra("selectedLanguage", 2)
        }
        startActivity(intent)
    }

    private fun setClickListeners() {
        findViewById<View>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById<View>(R.id.menu))
            drawerToggle()
        }

        findViewById<View>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById<View>(R.id.back))
            finish()
        }

        // Switching language rebuilds both the book list and the letter grid, each with a new
        // adapter.
        findViewById<View>(R.id.arabic).setOnClickListener {
            Utils.clickEffect(findViewById<View>(R.id.arabic))
            language = 1
            showArabicSelected()
            loadBooks()
            loadAlphabets()
        }
        findViewById<View>(R.id.english).setOnClickListener {
            Utils.clickEffect(findViewById<View>(R.id.english))
            language = 2
            showEnglishSelected()
            loadBooks()
            loadAlphabets()
        }

        findViewById<View>(R.id.toggleBrowsePanel).setOnClickListener {
            Utils.clickEffect(findViewById<View>(R.id.toggleBrowsePanel))
            // isShown is false if the panel or any of its ancestors is not visible, so a hidden
            // parent makes this tap show the panel.
            val visible = findViewById<LinearLayout>(R.id.browsePanel).isShown
            if (visible) {
                hideBrowsePanel()
            } else {
                showBrowsePanel()
            }
        }
    }

    private fun showBrowsePanel() {
        findViewById<ImageView>(R.id.toggleBrowsePanel).setImageResource(R.drawable.arrow_up)
        findViewById<LinearLayout>(R.id.browsePanel).visibility = View.VISIBLE
        // Both show and hide leave the main container visible; only the panel and the arrow icon
        // change.
        findViewById<LinearLayout>(R.id.main).visibility = View.VISIBLE
    }

    private fun hideBrowsePanel() {
        findViewById<ImageView>(R.id.toggleBrowsePanel).setImageResource(R.drawable.arrow_down)
        findViewById<LinearLayout>(R.id.browsePanel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.main).visibility = View.VISIBLE
    }

    private fun loadBooks() {
        bookModels.clear()

        // the first six books are Arabic, the rest English
        val books = resources.getStringArray(R.array.dreamBooks)
        // Arabic keeps array indexes 0 to 5 and English keeps 6 and up. Ids are index+1 and are
        // also the key for SettingsStore, so with ten entries Arabic gets ids 1 to 6 and English
        // gets ids 7 to 10.
        if (language == 1) {
            var index: Int = 0
            for (book in books) {
                if (index <= 5) {
                    bookModels.add(
                        BookModel(
                            index + 1, book, SettingsStore.isDreamBookOn(this@DreamsHome, index + 1)
                        )
                    )
                }
                index++
            }
        } else {
            var index: Int = 0
            for (book in books) {
                if (index >= 6) {
                    bookModels.add(
                        BookModel(
                            index + 1, book, SettingsStore.isDreamBookOn(this@DreamsHome, index + 1)
                        )
                    )
                }
                index++
            }
        }

        // A new adapter is created on each call instead of notifying the old one of the changed
        // list.
        booksAdapter = BooksAdapter(this@DreamsHome, bookModels)
        findViewById<ListView>(R.id.listView).adapter = booksAdapter

        val orientation = resources.configuration.orientation
        // In landscape the list is fixed to one third of the display height, for example 360 px on
        // a display 1080 px tall. The cast needs the list's layout params to be
        // LinearLayout.LayoutParams, or it throws. In portrait the height is left as it is.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            var params = findViewById<ListView>(R.id.listView).layoutParams as LinearLayout.LayoutParams
            params.height = height / 3
            findViewById<ListView>(R.id.listView).layoutParams = params
        }
    }

    private fun loadAlphabets() {

        // Arabic fills 28 letters and English fills 26. Every entry gets id 0, and only the name
        // is used when a letter is tapped.
        alphabetModels.clear()
        if (language == 1) {
            alphabetModels.add(AlphabetModel(0, "ا"))
            alphabetModels.add(AlphabetModel(0, "ب"))
            alphabetModels.add(AlphabetModel(0, "ت"))
            alphabetModels.add(AlphabetModel(0, "ث"))
            alphabetModels.add(AlphabetModel(0, "ج"))
            alphabetModels.add(AlphabetModel(0, "ح"))
            alphabetModels.add(AlphabetModel(0, "خ"))
            alphabetModels.add(AlphabetModel(0, "د"))
            alphabetModels.add(AlphabetModel(0, "ذ"))
            alphabetModels.add(AlphabetModel(0, "ر"))
            alphabetModels.add(AlphabetModel(0, "ز"))
            alphabetModels.add(AlphabetModel(0, "س"))
            alphabetModels.add(AlphabetModel(0, "ش"))
            alphabetModels.add(AlphabetModel(0, "ص"))
            alphabetModels.add(AlphabetModel(0, "ض"))
            alphabetModels.add(AlphabetModel(0, "ط"))
            alphabetModels.add(AlphabetModel(0, "ظ"))
            alphabetModels.add(AlphabetModel(0, "ع"))
            alphabetModels.add(AlphabetModel(0, "غ"))
            alphabetModels.add(AlphabetModel(0, "ف"))
            alphabetModels.add(AlphabetModel(0, "ق"))
            alphabetModels.add(AlphabetModel(0, "ك"))
            alphabetModels.add(AlphabetModel(0, "ل"))
            alphabetModels.add(AlphabetModel(0, "م"))
            alphabetModels.add(AlphabetModel(0, "ن"))
            alphabetModels.add(AlphabetModel(0, "ه"))
            alphabetModels.add(AlphabetModel(0, "و"))
            alphabetModels.add(AlphabetModel(0, "ي"))
        } else {
            alphabetModels.add(AlphabetModel(0, "a"))
            alphabetModels.add(AlphabetModel(0, "b"))
            alphabetModels.add(AlphabetModel(0, "c"))
            alphabetModels.add(AlphabetModel(0, "d"))
            alphabetModels.add(AlphabetModel(0, "e"))
            alphabetModels.add(AlphabetModel(0, "f"))
            alphabetModels.add(AlphabetModel(0, "g"))
            alphabetModels.add(AlphabetModel(0, "h"))
            alphabetModels.add(AlphabetModel(0, "i"))
            alphabetModels.add(AlphabetModel(0, "j"))
            alphabetModels.add(AlphabetModel(0, "k"))
            alphabetModels.add(AlphabetModel(0, "l"))
            alphabetModels.add(AlphabetModel(0, "m"))
            alphabetModels.add(AlphabetModel(0, "n"))
            alphabetModels.add(AlphabetModel(0, "o"))
            alphabetModels.add(AlphabetModel(0, "p"))
            alphabetModels.add(AlphabetModel(0, "q"))
            alphabetModels.add(AlphabetModel(0, "r"))
            alphabetModels.add(AlphabetModel(0, "s"))
            alphabetModels.add(AlphabetModel(0, "t"))
            alphabetModels.add(AlphabetModel(0, "u"))
            alphabetModels.add(AlphabetModel(0, "v"))
            alphabetModels.add(AlphabetModel(0, "w"))
            alphabetModels.add(AlphabetModel(0, "x"))
            alphabetModels.add(AlphabetModel(0, "y"))
            alphabetModels.add(AlphabetModel(0, "z"))
        }

        val context = this@DreamsHome

        alphabetsAdapter = AlphabetsAdapter(context, alphabetModels)

        // setLayoutDirection exists only from API 17. On older devices the grid keeps its default
        // direction, so Arabic letters are not laid out right to left there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (language == 1) {
                findViewById<GridView>(R.id.alphabets).setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
            } else {
                findViewById<GridView>(R.id.alphabets).setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
            }
        }

        // The 80 dp column width is converted to whole pixels; any fraction is dropped by toInt.
        findViewById<GridView>(R.id.alphabets).setColumnWidth(Utils.convertDpToPixel(80F, context)
            .toInt())
        findViewById<GridView>(R.id.alphabets).adapter = alphabetsAdapter
        // A new listener is set on every reload. It reads the letter from alphabetModels at the
        // tapped position and opens the list in letter mode.
        findViewById<GridView>(R.id.alphabets).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showDreamsList(alphabetModels[position].name, 1)
            }
        }
    }

    /**
     * language is not reset on resume, so the toggle styling is redrawn to match whichever
     * language was last chosen.
     */
    override fun onResume() {
        super.onResume()
        if (language == 1) {
            showArabicSelected()
        } else {
            showEnglishSelected()
        }
    }

    private fun showArabicSelected() {
        val context = this@DreamsHome
        // In a left-to-right layout the Arabic button is on the left, so it gets the left-rounded
        // drawable. In right-to-left it sits on the right, so the left and right drawables swap.
        if (!Utils.isRTL(context)) {
            findViewById<Button>(R.id.arabic).background = Utils.getLeftButtonFill(context)
            findViewById<Button>(R.id.english).background = Utils.getRightButtonEmpty(context)
        } else {
            findViewById<Button>(R.id.arabic).background = Utils.getRightButtonFill(context)
            findViewById<Button>(R.id.english).background = Utils.getLeftButtonEmpty(context)
        }
        Utils.setFillButtonTextColor(context, findViewById(R.id.arabic))
        Utils.setEmptyButtonTextColor(context, findViewById(R.id.english))
    }

    private fun showEnglishSelected() {
        val context = this@DreamsHome

        // Mirrors showArabicSelected: the same side-swap for RTL, with fill and empty styles
        // exchanged so English appears selected.
        if (!Utils.isRTL(context)) {
            findViewById<Button>(R.id.arabic).background = Utils.getLeftButtonEmpty(context)
            findViewById<Button>(R.id.english).background = Utils.getRightButtonFill(context)
        } else {
            findViewById<Button>(R.id.arabic).background = Utils.getRightButtonEmpty(context)
            findViewById<Button>(R.id.english).background = Utils.getLeftButtonFill(context)
        }
        Utils.setEmptyButtonTextColor(context, findViewById(R.id.arabic))
        Utils.setFillButtonTextColor(context, findViewById(R.id.english))
    }
}
