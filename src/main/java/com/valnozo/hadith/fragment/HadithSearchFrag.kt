/*
 * Shows one hadith from a search result list inside the HadithSearch activity, one fragment
 * instance per list position. On activity creation it reads its position from the arguments and
 * tints the navigation icons. It then either takes the matching model from the activity's
 * hadithModels and fills the layout, or asks the activity to reload when that list is empty. In
 * both cases it registers itself in the activity's registeredFragments under its position, and it
 * removes that entry when the view is destroyed. loadData resolves collection, book and chapter
 * through the activity's database handlers, applies the SettingsStore display options and wires
 * the navigation buttons back to the activity; refreshContent re-runs it on request.
 */
package com.valnozo.hadith.fragment

import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.valnozo.R
import com.valnozo.hadith.HadithSearch
import com.valnozo.hadith.model.DbHadithModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class HadithSearchFrag : Fragment() {
    /**
     * Zero-based index into the activity's hadithModels, taken from the "position" argument; it is
     * also the key used in registeredFragments.
     */
    var position = 0
    /**
     * Stays null when the activity's list was empty at creation, and refreshContent does nothing
     * while it is null.
     */
    var hadithModel: DbHadithModel? = null
    /**
     * The inflated view is not attached here; attachment to the container is left to the fragment
     * manager.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.hadith_frag, container, false)
    }

    /**
     * Runs after onCreateView, so requireView in themeSettings and loadData finds the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle = arguments
        // Throws if no arguments were set; a bundle without the "position" key yields 0.
        position = bundle!!.getInt("position")
        themeSettings()
        val context = activity
        // The host must be a HadithSearch, or the cast throws ClassCastException.
        val hadithSearch = context as HadithSearch?
        if (hadithSearch!!.hadithModels.isNotEmpty()) {
            hadithModel = hadithSearch.hadithModels[position]
            loadData()
        } else {
            // No model is assigned on this path, so the view keeps its layout defaults until
            // loadData runs.
            hadithSearch.reloadData()
        }
        hadithSearch.registeredFragments.put(position, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After detachment activity is null, and the !! below would throw.
        if (activity == null) {
            return
        }
        val context = activity
        val hadithSearch = context as HadithSearch?
        if (hadithSearch!!.registeredFragments.get(position) === this) {
            hadithSearch.registeredFragments.remove(position)
        }
    }

    /**
     * Applies Utils.setIconColor to each of the five navigation icons.
     */
    private fun themeSettings() {
        val context = requireActivity()
        var image = requireView().findViewById<ImageView>(R.id.moveToFirst)
        Utils.setIconColor(context, image)
        image = requireView().findViewById(R.id.previous)
        Utils.setIconColor(context, image)
        image = requireView().findViewById(R.id.next)
        Utils.setIconColor(context, image)
        image = requireView().findViewById(R.id.moveToLast)
        Utils.setIconColor(context, image)
        image = requireView().findViewById(R.id.pages)
        Utils.setIconColor(context, image)
    }

    /**
     * Requires a non-null hadithModel and a created view, since the !! and requireView calls throw
     * otherwise.
     */
    private fun loadData() {
        val context = requireActivity()
        // This local name shadows the Fragment's activity property, so every later use, including
        // the click lambdas, refers to this HadithSearch.
        val activity = activity as HadithSearch?
        val dbIndexHandler = activity!!.indexDbHandler
        //Collection
        val tvColName = requireView().findViewById<TextView>(R.id.colName)
        // When the collection is not found, colName keeps whatever text it already had.
        val dbCollectionModel = dbIndexHandler!!.getCollection(hadithModel!!.id_col)
        if (dbCollectionModel != null) {
            tvColName.text = dbCollectionModel.name_ar
        }
        //Hadith
        var tvHadithNo = requireView().findViewById<TextView>(R.id.hadithNo)
        // position is zero-based, so the counter is shifted by one: position 4 in a list of 10
        // shows "5/10", passed through Utils.getLocaleString.
        tvHadithNo.text = Utils.getLocaleString(context, (position + 1).toString() + "/" + activity.hadithModels.size)
        //Pages
        var tvPageNo = requireView().findViewById<TextView>(R.id.pageNo)
        // The page counter uses the same value as the hadith counter.
        tvPageNo.text = Utils.getLocaleString(context, (position + 1).toString() + "/" + activity.hadithModels.size)
        //Book
        val dbBookModel = activity.indexDbHandler!!.getBook(hadithModel!!.id_col, hadithModel!!.id_book)
        if (dbBookModel != null) {
            var tvBookNo = requireView().findViewById<TextView>(R.id.bookNo)
            tvBookNo.text = Utils.getLocaleString(context, dbBookModel.book_num)
            var tvBookNameAr = requireView().findViewById<TextView>(R.id.bookNameAr)
            tvBookNameAr.text = dbBookModel.name_ar
            var tvBookNameEn = requireView().findViewById<TextView>(R.id.bookNameEn)
            tvBookNameEn.text = dbBookModel.name_en
        } else {
            var tvBookNo = requireView().findViewById<TextView>(R.id.bookNo)
            tvBookNo.text = ""
            var tvBookNameAr = requireView().findViewById<TextView>(R.id.bookNameAr)
            tvBookNameAr.text = ""
            var tvBookNameEn = requireView().findViewById<TextView>(R.id.bookNameEn)
            tvBookNameEn.text = ""
        }
        //Chapter
        val dbChapterModel = activity.dbHandler!!.getChapter(hadithModel!!.id_chap, hadithModel!!.id_book)
        if (dbChapterModel != null) {
            var tvChapterNo = requireView().findViewById<TextView>(R.id.chapterNo)
            // Throws if the chapter row has a null chap_num.
            tvChapterNo.text = Utils.getLocaleString(context, dbChapterModel.chap_num!!)

            var tvChapterNameAr = requireView().findViewById<TextView>(R.id.chapterNameAr)
            tvChapterNameAr.text = dbChapterModel.name_ar

            var tvChapterNameEn = requireView().findViewById<TextView>(R.id.chapterNameEn)
            tvChapterNameEn.text = dbChapterModel.name_en
        } else {
            // The branch above never sets the panel back to VISIBLE, so once hidden it stays
            // hidden on later loadData calls for this view.
            val chapterPanel = requireView().findViewById<LinearLayout>(R.id.chapterPanel)
            chapterPanel.visibility = View.GONE
        }

        // set font style
        val typeface = Utils.getFontStyleTafsir(context, "1")
        var tvColNameTypeFace = requireView().findViewById<TextView>(R.id.colName)
        tvColNameTypeFace.typeface = typeface
        var tvBookNameArTypeFace = requireView().findViewById<TextView>(R.id.bookNameAr)
        tvBookNameArTypeFace.typeface = typeface
        var tvChapterNameArTypeFace = requireView().findViewById<TextView>(R.id.chapterNameAr)
        tvChapterNameArTypeFace.typeface = typeface

        var tvColNameBold = requireView().findViewById<TextView>(R.id.colName)
        // Bold is applied after the typeface is set, because setTypeface(typeface, style) derives
        // from the current typeface; doing it earlier would lose the bold.
        tvColNameBold.setTypeface(tvColNameBold.typeface, Typeface.BOLD)

        var tvBookNameArBold = requireView().findViewById<TextView>(R.id.bookNameAr)
        tvBookNameArBold.setTypeface(tvBookNameArBold.typeface, Typeface.BOLD)

        var tvChapterNameArBold = requireView().findViewById<TextView>(R.id.chapterNameAr)
        tvChapterNameArBold.setTypeface(tvChapterNameArBold.typeface, Typeface.BOLD)

        //Hadith
        var hadithText: CharSequence? = ""
        // FROM_HTML_MODE_COMPACT exists only from API 24, and older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hadithText =
                Html.fromHtml(hadithModel!!.hadith_ar, Html.FROM_HTML_MODE_COMPACT)
        } else {
            hadithText = Html.fromHtml(hadithModel!!.hadith_ar)
        }
        // remove vowels
        if (!SettingsStore.getHadithFontDiacritics1(context)) {
            // Diacritics are stripped from toString(), so any spans produced by the HTML parsing
            // are lost and plain text is shown.
            hadithText = Utils.getArabicWithoutDiacritics(hadithText.toString())
        }
        var tvHadithAr = requireView().findViewById<TextView>(R.id.hadithAr)
        tvHadithAr.text = hadithText
        val hadithEnSpan =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(hadithModel!!.hadith_en, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(hadithModel!!.hadith_en)
            }

        var tvHadithEn = requireView().findViewById<TextView>(R.id.hadithEn)
        tvHadithEn.text = hadithEnSpan
        var tvReference = requireView().findViewById<TextView>(R.id.reference)
        // The reference is shown as raw text, without HTML parsing.
        tvReference.text = hadithModel!!.reff
        // One setting shows or hides all three English views together.
        if (SettingsStore.isHadithEngTranslation1(context)) {
            var tvBookNameEnVisibility = requireView().findViewById<TextView>(R.id.bookNameEn)
            tvBookNameEnVisibility.visibility = View.VISIBLE

            var tvChapterNameEnVisibility = requireView().findViewById<TextView>(R.id.chapterNameEn)
            tvChapterNameEnVisibility.visibility = View.VISIBLE

            var tvHadithEnVisibility = requireView().findViewById<TextView>(R.id.hadithEn)
            tvHadithEnVisibility.visibility = View.VISIBLE
        } else {
            var tvBookNameEnVisibility = requireView().findViewById<TextView>(R.id.bookNameEn)
            tvBookNameEnVisibility.visibility = View.GONE

            var tvChapterNameEnVisibility = requireView().findViewById<TextView>(R.id.chapterNameEn)
            tvChapterNameEnVisibility.visibility = View.GONE

            var tvHadithEnVisibility = requireView().findViewById<TextView>(R.id.hadithEn)
            tvHadithEnVisibility.visibility = View.GONE
        }
        var hadithArTextSize = requireView().findViewById<TextView>(R.id.hadithAr)
        // The Arabic and English text share the same font size setting.
        hadithArTextSize.textSize = SettingsStore.getHadithFontSize1(context).toFloat()
        var hadithEnTextSize = requireView().findViewById<TextView>(R.id.hadithEn)
        hadithEnTextSize.textSize = SettingsStore.getHadithFontSize1(context).toFloat()
        // Unlike the headings, the body font comes from the user's font-name setting.
        val typeface2 = Utils.getFontStyleTafsir(context, SettingsStore.getHadithFontName1(context))
            var hadithArTypeFace = requireView().findViewById<TextView>(R.id.hadithAr)
            hadithArTypeFace.typeface = typeface2
        var hadithEnTypeFace = requireView().findViewById<TextView>(R.id.hadithEn)
        hadithEnTypeFace.typeface = typeface2
        // Example: a stored setting of 10 maps through getLineSpacing to 10/20+0.5 = 1.0, and then
        // to 0.8; the same value is passed as both the extra spacing and the multiplier.
        val lineSpacing = 0.8f * getLineSpacing(SettingsStore.getHadithLineSpacing1(context).toFloat())
            var hadithArLineSpacing = requireView().findViewById<TextView>(R.id.hadithAr)
            hadithArLineSpacing.setLineSpacing(lineSpacing, lineSpacing)
        var hadithEnLineSpacing = requireView().findViewById<TextView>(R.id.hadithEn)
        hadithEnLineSpacing.setLineSpacing(lineSpacing, lineSpacing)
        // The bold or normal style is applied on top of typeface2, which was set just above.
        if (SettingsStore.getHadithFontBold1(context)) {
            var hadithArBold = requireView().findViewById<TextView>(R.id.hadithAr)
            hadithArBold.setTypeface(hadithArBold.typeface, Typeface.BOLD)

            var hadithEnBold = requireView().findViewById<TextView>(R.id.hadithEn)
            hadithEnBold.setTypeface(hadithEnBold.typeface, Typeface.BOLD)
        } else {
            var hadithArBold = requireView().findViewById<TextView>(R.id.hadithAr)
            hadithArBold.setTypeface(hadithArBold.typeface, Typeface.NORMAL)

            var hadithEnBold = requireView().findViewById<TextView>(R.id.hadithEn)
            hadithEnBold.setTypeface(hadithEnBold.typeface, Typeface.NORMAL)
        }
        // Inter-word justification is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var tvHadithAr = requireView().findViewById<TextView>(R.id.hadithAr)
            tvHadithAr.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD

            var tvHadithEn = requireView().findViewById<TextView>(R.id.hadithEn)
            tvHadithEn.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
        }
        // Each button plays Utils.clickEffect and then delegates navigation to the matching
        // HadithSearch method.
        var moveToFirst = requireView().findViewById<ImageView>(R.id.moveToFirst)
        moveToFirst.setOnClickListener {
            val moveToFirstBtn = requireView().findViewById<ImageView>(R.id.moveToFirst)
            Utils.clickEffect(moveToFirstBtn)
            activity.moveToFirst()
        }
        var previous = requireView().findViewById<ImageView>(R.id.previous)
        previous.setOnClickListener {
            val previousBtn = requireView().findViewById<ImageView>(R.id.previous)
            Utils.clickEffect(previousBtn)
            activity.moveToPrevious()
        }
        var next = requireView().findViewById<ImageView>(R.id.next)
        next.setOnClickListener {
            val nextBtn = requireView().findViewById<ImageView>(R.id.next)
            Utils.clickEffect(nextBtn)
            activity.moveToNext()
        }
        var moveToLast = requireView().findViewById<ImageView>(R.id.moveToLast)
        moveToLast.setOnClickListener {
            val lastBtn = requireView().findViewById<ImageView>(R.id.moveToLast)
            Utils.clickEffect(lastBtn)
            activity.moveToLast()
        }
        var pages = requireView().findViewById<ImageView>(R.id.pages)
        pages.setOnClickListener {
            val pagesBtn = requireView().findViewById<ImageView>(R.id.pages)
            Utils.clickEffect(pagesBtn)
            activity.openPages()
        }
    }

    /**
     * Lets the host re-render this page; it returns silently when there is no model, when the
     * fragment is detached or when the view is gone.
     */
    fun refreshContent() {
        if (hadithModel != null) {
            if (activity == null) {
                return
            }
            // A missing colName view is taken to mean that no view exists yet, because loadData
            // would otherwise fail at requireView.
            val tvColName = view?.findViewById<TextView>(R.id.colName)
            if (tvColName == null) {
                return
            }
            loadData()
        }
    }

    /**
     * Linear mapping from the slider value to the spacing: 0 gives 0.5 and 20 gives 1.5.
     */
    private fun getLineSpacing(progress: Float): Float {
        return progress / 20.0f + 0.5f
    }
}
