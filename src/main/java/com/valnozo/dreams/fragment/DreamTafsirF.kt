/*
 * Shows one page of a paged list of dreams: the dream at index position of the host DreamTafsir's
 * dreamModels, with its interpretations drawn from the dream books the user has turned on. Once
 * the activity is created, the page reads its position argument, tints the navigation icons and
 * fills its list if the host already holds dreams. It then wires the navigation buttons to the
 * host and registers itself in the host's registeredFragments under its position. The host does
 * all paging; this page only forwards clicks to it. loadData writes the host's pageNo, so the page
 * that loaded last decides that value.
 */
package com.valnozo.dreams.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.dreams.DreamTafsir
import com.valnozo.dreams.adapter.DreamTafsirAdapter
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class DreamTafsirF : Fragment() {
    /**
     * Zero-based index of this page in the host's dreamModels. It stays 0 until onActivityCreated
     * reads the "position" argument; requireArguments throws if the fragment has no arguments.
     */
    var position = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dream_list_frag, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.loge("onActivityCreated")
        position = requireArguments().getInt("position")

        themeSettings()

        val activity = requireActivity() as DreamTafsir
        // With no dreams yet, this page's list is left unfilled here and the host's own loadData
        // runs instead; refreshContent can fill the page later.
        if (activity.dreamModels.size > 0) loadData() else activity.loadData()

        setClickListeners()

        // Registration comes last, after the listeners are set. put replaces any earlier page
        // stored at the same position, which is what the identity check in onDestroyView relies
        // on.
        activity.registeredFragments.put(position, this)
    }

    /**
     * Needs the inflated view, so it can only run after onCreateView. It tints the five toolbar
     * icons through Utils.setIconColor and gives the panel the home block background.
     */
    private fun themeSettings() {
        val activity: Context = requireActivity()
        var imgView = requireView().findViewById<ImageView>(R.id.moveToFirst)
        Utils.setIconColor(activity, imgView)

        imgView = requireView().findViewById(R.id.previous)
        Utils.setIconColor(activity, imgView)

        imgView = requireView().findViewById(R.id.next)
        Utils.setIconColor(activity, imgView)

        imgView = requireView().findViewById(R.id.moveToLast)
        Utils.setIconColor(activity, imgView)

        imgView = requireView().findViewById(R.id.pages)
        Utils.setIconColor(activity, imgView)

        val panel = requireView().findViewById<LinearLayout>(R.id.dreamsPanel)
        panel.background = Utils.getHomeBlockDrawable(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After the fragment is detached, activity is null and requireActivity would throw, so the
        // registry cleanup is skipped then.
        if (activity != null) {
            val dreamTafsir = requireActivity() as DreamTafsir
            // Only this page's own entry is removed, so no destroyed page stays registered.
            if (dreamTafsir.registeredFragments.get(position) === this) dreamTafsir.registeredFragments.remove(position)
        }
    }

    /**
     * Each button plays Utils.clickEffect on itself and then calls the matching host method
     * (togglePages, moveToFirst, moveToPrevious, moveToNext, moveToLast). The view is looked up
     * again when the click happens.
     */
    private fun setClickListeners() {
        val activity = requireActivity() as DreamTafsir
        val pages = requireView().findViewById<ImageView>(R.id.pages)
        pages.setOnClickListener(View.OnClickListener {
            var pages = requireView().findViewById<ImageView>(R.id.pages)
            Utils.clickEffect(pages)
            activity.togglePages()
        })
        val moveToFirst = requireView().findViewById<ImageView>(R.id.moveToFirst)
        moveToFirst.setOnClickListener(View.OnClickListener {
            val moveToFirst = requireView().findViewById<ImageView>(R.id.moveToFirst)
            Utils.clickEffect(moveToFirst)
            activity.moveToFirst()
        })
        val previous = requireView().findViewById<ImageView>(R.id.previous)
        previous.setOnClickListener(View.OnClickListener {
            val previous = requireView().findViewById<ImageView>(R.id.previous)
            Utils.clickEffect(previous)
            activity.moveToPrevious()
        })
        val next = requireView().findViewById<ImageView>(R.id.next)
        next.setOnClickListener(View.OnClickListener {
            val next = requireView().findViewById<ImageView>(R.id.next)
            Utils.clickEffect(next)
            activity.moveToNext()
        })
        val moveToLast = requireView().findViewById<ImageView>(R.id.moveToLast)
        moveToLast.setOnClickListener(View.OnClickListener {
            val moveToLast = requireView().findViewById<ImageView>(R.id.moveToLast)
            Utils.clickEffect(moveToLast)
            activity.moveToLast()
        })
    }

    /**
     * Fills the page for dreamModels[position]. position must be below dreamModels.size and the
     * host's dbHandler must be set, or the indexing or the !! throws. Example: position 2 with
     * totalDreams 10 gives pageNo 3 and the page text "3/10", which is then passed through
     * Utils.getLocaleString.
     */
    private fun loadData() {
        val activity = requireActivity() as DreamTafsir
        activity.pageNo = position + 1
        val dreamModel = activity.dreamModels[position]
        LogUtil.loge("pageNo: " + activity.pageNo)
        LogUtil.loge("dream: " + dreamModel.dream)
        val textView = requireView().findViewById<TextView>(R.id.titleTxt)
        textView.text = resources.getString(R.string.tafsirof) + " \"" + dreamModel.dream + "\""
        val pageNoTxt = requireView().findViewById<TextView>(R.id.pageNoTxt)
        pageNoTxt.text = Utils.getLocaleString(activity, java.lang.String.valueOf(activity.pageNo) + "/" + activity.totalDreams)
        var dreamsLang: String = Constants.ar
        val books = resources.getStringArray(R.array.dreamBooks)
        var bookIds = ""
        // The first six books are Arabic, the rest are English
        if (activity.language == 1) {
            dreamsLang = Constants.ar
            // Book ids are one-based: index i maps to id i + 1, so language 1 can pick ids 1 to 6
            // and language 2 ids 7 upward. A book is included only when SettingsStore reports it
            // on.
            for (i in books.indices) {
                if (i <= 5) {
                    if (SettingsStore.isDreamBookOn(activity, i + 1)) {
                        bookIds += (i + 1).toString() + ","
                    }
                }
            }
        } else if (activity.language == 2) {
            dreamsLang = Constants.en
            for (i in books.indices) {
                if (i >= 6) {
                    if (SettingsStore.isDreamBookOn(activity, i + 1)) {
                        bookIds += (i + 1).toString() + ","
                    }
                }
            }
        }
        // Strips the trailing comma the loops leave behind. For example, enabled indexes 0 and 2
        // under language 1 give "1,3," and then "1,3".
        if (bookIds.endsWith(",")) {
            bookIds = bookIds.substring(0, bookIds.length - 1)
        }
        // For a language value other than 1 or 2, dreamsLang stays Constants.ar and no book ids
        // are collected before this query runs.
        val tafsirs = activity.dbHandler!!.getDreamTafsirs(bookIds, dreamModel.dream, dreamsLang)
        val adapter = DreamTafsirAdapter(activity, tafsirs)
        val listView = requireView().findViewById<View>(R.id.listView) as ListView
        listView.adapter = adapter
    }

    /**
     * Runs on every resume, so the arrow icons follow the host's current language each time the
     * page returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        setButtonsLayout()
    }

    /**
     * For a given language, the RTL and non-RTL branches set identical drawables, so only language
     * decides the icons. Language 1 gets previous as right_arrow and moveToFirst as
     * forward_to_last; language 2 gets the mirrored set. Any other language keeps the icons from
     * the layout.
     */
    private fun setButtonsLayout() {
        val activity = requireActivity() as DreamTafsir
        if (Utils.isRTL(activity) && activity.language == 1) {
            var imgView = requireView().findViewById<ImageView>(R.id.previous)
            imgView.setImageResource(R.drawable.right_arrow)
            imgView = requireView().findViewById(R.id.next)
            imgView.setImageResource(R.drawable.left_arrow)
            imgView = requireView().findViewById(R.id.moveToFirst)
            imgView.setImageResource(R.drawable.forward_to_last)
            imgView = requireView().findViewById(R.id.moveToLast)
            imgView.setImageResource(R.drawable.back_to_first)
        } else if (Utils.isRTL(activity) && activity.language == 2) {
            var imgView = requireView().findViewById<ImageView>(R.id.previous)
            imgView.setImageResource(R.drawable.left_arrow)
            imgView = requireView().findViewById(R.id.next)
            imgView.setImageResource(R.drawable.right_arrow)
            imgView = requireView().findViewById(R.id.moveToFirst)
            imgView.setImageResource(R.drawable.back_to_first)
            imgView = requireView().findViewById(R.id.moveToLast)
            imgView.setImageResource(R.drawable.forward_to_last)
        } else if (!Utils.isRTL(activity) && activity.language == 1) {
            var imgView = requireView().findViewById<ImageView>(R.id.previous)
            imgView.setImageResource(R.drawable.right_arrow)
            imgView = requireView().findViewById(R.id.next)
            imgView.setImageResource(R.drawable.left_arrow)
            imgView = requireView().findViewById(R.id.moveToFirst)
            imgView.setImageResource(R.drawable.forward_to_last)
            imgView = requireView().findViewById(R.id.moveToLast)
            imgView.setImageResource(R.drawable.back_to_first)
        } else if (!Utils.isRTL(activity) && activity.language == 2) {
            var imgView = requireView().findViewById<ImageView>(R.id.previous)
            imgView.setImageResource(R.drawable.left_arrow)
            imgView = requireView().findViewById(R.id.next)
            imgView.setImageResource(R.drawable.right_arrow)
            imgView = requireView().findViewById(R.id.moveToFirst)
            imgView.setImageResource(R.drawable.back_to_first)
            imgView = requireView().findViewById(R.id.moveToLast)
            imgView.setImageResource(R.drawable.forward_to_last)
        }
    }

    /**
     * Lets the host reload this page, for instance once its dreams have been loaded. It rebuilds
     * the title, the page text and the list, and it sets the host's pageNo again. It does nothing
     * when the fragment is detached.
     */
    fun refreshContent() {
        if (activity == null) return
        // It also returns while the view has not been created or is already destroyed.
        val pages = view?.findViewById<ImageView>(R.id.pages) ?: return
        loadData()
    }
}
