/*
 * Shows one hadith as a page inside a HadithDetail activity. The fragment takes its index from the
 * "position" argument and its model from the activity's hadithModels list. It fills the layout
 * from the activity's two database handlers and from SettingsStore display settings. While its
 * view exists, it stays listed in the activity's registeredFragments under that index, so the
 * activity can reach it by position. The navigation icons forward clicks to the activity's move
 * methods.
 */
package com.valnozo.hadith.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.valnozo.R
import com.valnozo.hadith.HadithDetail
import com.valnozo.hadith.model.DbHadithModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

class HadithFrag : Fragment() {

    /**
     * Zero-based index into activity.hadithModels and the key in registeredFragments; it is shown
     * one-based, so index 4 of 30 models reads "5/30".
     */
    var position = 0
    /**
     * Stays null when the activity's list was empty at creation, and then refreshContent does
     * nothing.
     */
    var hadithModel: DbHadithModel? = null

    /* ================= FRAGMENT LIFECYCLE ================= */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hadith_frag, container, false)
    }

    /**
     * Runs after onCreateView, so requireView in themeSettings and loadData finds the inflated
     * layout; hadithModels[position] throws if the index is past the list's end.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        position = requireArguments().getInt("position")
        themeSettings()

        // The host must be a HadithDetail, because this unchecked cast fails otherwise.
        val activity = activity as HadithDetail
        if (activity.hadithModels.isNotEmpty()) {
            hadithModel = activity.hadithModels[position]
            loadData()
        } else {
            activity.reloadData()
        }

        // The fragment is registered even when the list was empty and nothing was loaded yet.
        activity.registeredFragments[position] = this
    }

    /**
     * Tints the five navigation icons before any data is loaded, so they are tinted even on the
     * reloadData path.
     */
    private fun themeSettings() {
        val ctx = activity as Context
        val v = requireView()

        Utils.setIconColor(ctx, v.findViewById(R.id.moveToFirst))
        Utils.setIconColor(ctx, v.findViewById(R.id.previous))
        Utils.setIconColor(ctx, v.findViewById(R.id.next))
        Utils.setIconColor(ctx, v.findViewById(R.id.moveToLast))
        Utils.setIconColor(ctx, v.findViewById(R.id.pages))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            val act = it as HadithDetail
            // Unregisters on view teardown so the activity stops reaching a page whose view is
            // gone; only this page's own entry is removed.
            if (act.registeredFragments.get(position) === this) {
                act.registeredFragments.remove(position)
            }
        }
    }

    /* ================= DATA LOAD ================= */

    private fun loadData() {
        val activity = activity as HadithDetail
        val ctx = activity
        val v = requireView()

        // Both handlers and hadithModel must be non-null here, because the !! operators throw
        // otherwise.
        val indexDbHandler = activity.indexDbHandler!!
        val model = hadithModel!!

        // Collection
        indexDbHandler.getCollection(model.id_col)?.let {
            v.findViewById<TextView>(R.id.colName).text = it.name_ar
        }

        // hadithNo and pageNo get the same "n/total" text passed through Utils.getLocaleString.
        v.findViewById<TextView>(R.id.hadithNo).text =
            Utils.getLocaleString(ctx, "${position + 1}/${activity.hadithModels.size}")

        v.findViewById<TextView>(R.id.pageNo).text =
            Utils.getLocaleString(ctx, "${position + 1}/${activity.hadithModels.size}")

        // Book
        indexDbHandler.getBook(model.id_col, model.id_book)?.let {
            v.findViewById<TextView>(R.id.bookNo).text =
                Utils.getLocaleString(ctx, it.book_num)
            v.findViewById<TextView>(R.id.bookNameAr).text = it.name_ar
            v.findViewById<TextView>(R.id.bookNameEn).text = it.name_en
        } ?: run {
            // A missing book clears these fields explicitly, so no leftover text remains from the
            // layout or from an earlier load.
            v.findViewById<TextView>(R.id.bookNo).text = ""
            v.findViewById<TextView>(R.id.bookNameAr).text = ""
            v.findViewById<TextView>(R.id.bookNameEn).text = ""
        }

        val dbHandler = activity.dbHandler!!

        // Chapter
        dbHandler.getChapter(model.id_chap, model.id_book)?.let {
            v.findViewById<TextView>(R.id.chapterNo).text =
                Utils.getLocaleString(ctx, it.chap_num!!)
            v.findViewById<TextView>(R.id.chapterNameAr).text = it.name_ar
            v.findViewById<TextView>(R.id.chapterNameEn).text = it.name_en
        } ?: run {
            // A missing chapter hides the whole panel instead of clearing its fields.
            v.findViewById<LinearLayout>(R.id.chapterPanel).visibility = View.GONE
        }

        // Fonts
        val typeface = Utils.getFontStyleTafsir(ctx, "1")
        // The three Arabic headings use the tafsir font "1", then are re-styled bold from that
        // same typeface.
        v.findViewById<TextView>(R.id.colName).typeface = typeface
        v.findViewById<TextView>(R.id.bookNameAr).typeface = typeface
        v.findViewById<TextView>(R.id.chapterNameAr).typeface = typeface

        v.findViewById<TextView>(R.id.colName)
            .setTypeface(v.findViewById<TextView>(R.id.colName).typeface, Typeface.BOLD)
        v.findViewById<TextView>(R.id.bookNameAr)
            .setTypeface(v.findViewById<TextView>(R.id.bookNameAr).typeface, Typeface.BOLD)
        v.findViewById<TextView>(R.id.chapterNameAr)
            .setTypeface(v.findViewById<TextView>(R.id.chapterNameAr).typeface, Typeface.BOLD)

        // Hadith Arabic
        var hadithAr: CharSequence =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                // FROM_HTML_MODE_COMPACT is only available from API 24; older devices use the
                // legacy single-argument parser.
                Html.fromHtml(model.hadith_ar, Html.FROM_HTML_MODE_COMPACT)
            else
                Html.fromHtml(model.hadith_ar)

        if (!SettingsStore.getHadithFontDiacritics1(ctx)) {
            // toString() drops the HTML spans, so with diacritics turned off the Arabic text shows
            // as plain, unstyled text.
            hadithAr = Utils.getArabicWithoutDiacritics(hadithAr.toString())
        }
        v.findViewById<TextView>(R.id.hadithAr).text = hadithAr

        // Hadith English
        val hadithEn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(model.hadith_en, Html.FROM_HTML_MODE_COMPACT)
        else
            Html.fromHtml(model.hadith_en)

        v.findViewById<TextView>(R.id.hadithEn).text = hadithEn

        // Reference
        v.findViewById<TextView>(R.id.reference).text = model.reff

        // Translation visibility
        if (SettingsStore.isHadithEngTranslation1(ctx)) {
            // The one translation setting switches all three English views together; GONE also
            // removes the space they take.
            v.findViewById<TextView>(R.id.bookNameEn).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.chapterNameEn).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.hadithEn).visibility = View.VISIBLE
        } else {
            v.findViewById<TextView>(R.id.bookNameEn).visibility = View.GONE
            v.findViewById<TextView>(R.id.chapterNameEn).visibility = View.GONE
            v.findViewById<TextView>(R.id.hadithEn).visibility = View.GONE
        }

        // Font size
        v.findViewById<TextView>(R.id.hadithAr)
            .textSize = SettingsStore.getHadithFontSize1(ctx).toFloat()

        v.findViewById<TextView>(R.id.hadithEn)
            .textSize = SettingsStore.getHadithFontSize1(ctx).toFloat()

        // The Arabic and English bodies share one font name, just as they share the size set just
        // above, which textSize reads in sp.
        val tf = Utils.getFontStyleTafsir(ctx, SettingsStore.getHadithFontName1(ctx))
        v.findViewById<TextView>(R.id.hadithAr).typeface = tf
        v.findViewById<TextView>(R.id.hadithEn).typeface = tf

        // The line-spacing setting goes through getLineSpacing, and 80% of the result is used both
        // as extra pixels and as the multiplier. A setting of 10 gives 1.0, so lines are 0.8 ×
        // font height plus 0.8 px.
        val spacing = getLineSpacing(SettingsStore.getHadithLineSpacing1(ctx).toFloat())
        v.findViewById<TextView>(R.id.hadithAr).setLineSpacing(spacing * 0.8f, spacing * 0.8f)
        v.findViewById<TextView>(R.id.hadithEn).setLineSpacing(spacing * 0.8f, spacing * 0.8f)

        // This must run after the typeface assignment above, because setTypeface(current, style)
        // derives the styled face from whatever typeface is set now.
        if (SettingsStore.getHadithFontBold1(ctx)) {
            v.findViewById<TextView>(R.id.hadithAr)
                .setTypeface(v.findViewById<TextView>(R.id.hadithAr).typeface, Typeface.BOLD)
            v.findViewById<TextView>(R.id.hadithEn)
                .setTypeface(v.findViewById<TextView>(R.id.hadithEn).typeface, Typeface.BOLD)
        } else {
            v.findViewById<TextView>(R.id.hadithAr)
                .setTypeface(v.findViewById<TextView>(R.id.hadithAr).typeface, Typeface.NORMAL)
            v.findViewById<TextView>(R.id.hadithEn)
                .setTypeface(v.findViewById<TextView>(R.id.hadithEn).typeface, Typeface.NORMAL)
        }

        // Inter-word justification exists only from API 26; older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.findViewById<TextView>(R.id.hadithAr).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD
            v.findViewById<TextView>(R.id.hadithEn).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        // Actions
        v.findViewById<ImageView>(R.id.moveToFirst).setOnClickListener {
            // setOnClickListener replaces any earlier listener, so repeated loadData calls do not
            // stack handlers; the view is looked up again at click time.
            Utils.clickEffect(requireView().findViewById(R.id.moveToFirst))
            activity.moveToFirst()
        }
        v.findViewById<ImageView>(R.id.previous).setOnClickListener {
            Utils.clickEffect(requireView().findViewById(R.id.previous))
            activity.moveToPrevious()
        }
        v.findViewById<ImageView>(R.id.next).setOnClickListener {
            Utils.clickEffect(requireView().findViewById(R.id.next))
            activity.moveToNext()
        }
        v.findViewById<ImageView>(R.id.moveToLast).setOnClickListener {
            Utils.clickEffect(requireView().findViewById(R.id.moveToLast))
            activity.moveToLast()
        }
        v.findViewById<ImageView>(R.id.pages).setOnClickListener {
            Utils.clickEffect(requireView().findViewById(R.id.pages))
            activity.openPages()
        }
    }

    /**
     * Reloads only when a model was set and the view is still inflated, so a call after
     * onDestroyView does nothing. The same hadithModel is reused, so only settings changes take
     * effect.
     */
    fun refreshContent() {
        hadithModel?.let {
            if (activity != null && view?.findViewById<TextView>(R.id.colName) != null) {
                loadData()
            }
        }
    }

    /**
     * Maps the setting linearly: 0 gives 0.5, 10 gives 1.0 and 20 gives 1.5.
     */
    private fun getLineSpacing(progress: Float): Float {
        return progress / 20f + .5f
    }
}
