/*
 * Shows one page of dream entries inside a pager hosted by the DreamsList activity, which owns the
 * models, page counts, language and navigation methods. On activity creation it reads its page
 * index, themes the icons, fills the list or asks the activity to reload when no models exist,
 * wires the navigation buttons and registers itself by position. Clicking a row opens DreamTafsir
 * with the whole model list and an absolute index. onResume picks arrow icons by language, and
 * refreshContent reloads the list only while attached with a live view.
 */
package com.valnozo.dreams.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.dreams.DreamTafsir
import com.valnozo.dreams.DreamsList
import com.valnozo.dreams.adapter.DreamsListAdapter
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import java.io.Serializable

class DreamsListF : Fragment() {

    /**
     * Zero-based page index taken from the "position" argument; it keys registeredFragments and
     * derives both pageNo and each row's absolute index.
     */
    var position: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dream_list_frag, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.loge("onActivityCreated")
        // The !! throws if the fragment was added without arguments; a missing key yields 0, i.e.
        // the first page.
        position = arguments!!.getInt("position")
        themeSettings()
        val dreamsList = activity as DreamsList
        // With no models yet the list stays empty here until loadData runs, for example through
        // refreshContent.
        if (dreamsList.dreamModels.size > 0)
            loadData()
        else
            dreamsList.reloadData()
        setClickListeners()
        // put replaces any earlier fragment stored for the same position; registration happens
        // after the view is set up.
        dreamsList.registeredFragments.put(position, this)
    }

    private fun themeSettings() {
        // Only a Context is needed for theming, so the cast is looser than elsewhere.
        val dreamsList = activity as Context
        Utils.setIconColor(dreamsList, requireView().findViewById(R.id.moveToFirst))
        Utils.setIconColor(dreamsList, requireView().findViewById(R.id.previous))
        Utils.setIconColor(dreamsList, requireView().findViewById(R.id.next))
        Utils.setIconColor(dreamsList, requireView().findViewById(R.id.moveToLast))
        Utils.setIconColor(dreamsList, requireView().findViewById(R.id.pages))
        val listPanel = requireView().findViewById<LinearLayout>(R.id.dreamsPanel)
        listPanel.background = Utils.getHomeBlockDrawable(dreamsList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // activity can already be null when the view is torn down after detaching, so the cast is
        // skipped then.
        if (activity != null) {
            val dreamsList = activity as DreamsList
            // Only this page's own entry is removed, so no destroyed page stays registered.
            if (dreamsList.registeredFragments.get(position) === this)
                dreamsList.registeredFragments.remove(position)
        }
    }

    private fun setClickListeners() {
        // Each listener plays the click effect and then calls the activity; this fragment keeps no
        // paging state of its own.
        val dreamsList = activity as DreamsList
        requireView().findViewById<ImageView>(R.id.pages).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.clickEffect(requireView().findViewById(R.id.pages))
                dreamsList.togglePages()
            }
        })
        requireView().findViewById<ImageView>(R.id.moveToFirst).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.clickEffect(requireView().findViewById(R.id.moveToFirst))
                dreamsList.moveToFirst()
            }
        })
        requireView().findViewById<ImageView>(R.id.previous).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.clickEffect(requireView().findViewById(R.id.previous))
                dreamsList.moveToPrevious()
            }
        })
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.clickEffect(requireView().findViewById(R.id.next))
                dreamsList.moveToNext()
            }
        })
        requireView().findViewById<ImageView>(R.id.moveToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.clickEffect(requireView().findViewById(R.id.moveToLast))
                dreamsList.moveToLast()
            }
        })
    }

    private fun loadData() {
        val dreamsList = activity as DreamsList
        // pageNo is one-based and shared: position 0 shows page 1, and the activity holds
        // whichever page loaded last.
        dreamsList.pageNo = position + 1
        LogUtil.loge("pageNo: " + dreamsList.pageNo)
        requireView().findViewById<TextView>(R.id.titleTxt).visibility = View.GONE
        // For position 2 with totalPages 10 the text is "3/10", localized through getLocaleString.
        requireView().findViewById<TextView>(R.id.pageNoTxt).text = Utils.getLocaleString(dreamsList, "" + dreamsList.pageNo + "/" + dreamsList.totalPages)
        // getPageModels takes no page argument, so it relies on pageNo having been set just above;
        // swapping the order would show the wrong page.
        val adapter = DreamsListAdapter(dreamsList, dreamsList.getPageModels(), dreamsList.pageNo, dreamsList.language)
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                //GO TO DETAILS
                val intent = Intent(dreamsList, DreamTafsir::class.java)
                intent.putExtra("selectedLanguage", dreamsList.language)
                // Turns the row into an index into the full list: with a page limit of 20,
                // position 2 and row 5 give 45.
                intent.putExtra("position", position * Constants.dreams_page_limit + index)
                // The cast needs the list's runtime type to be Serializable; DreamModel itself is
                // Serializable.
                intent.putExtra("models", dreamsList.dreamModels as Serializable)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.loge("onResume")
        // Runs on every resume, so the icons follow the current layout direction and language each
        // time the page shows.
        setButtonsLayout()
    }

    private fun setButtonsLayout() {
        LogUtil.loge("setButtonsLayout")
        val dreamsList = activity as DreamsList
        // In both directions language 1 gets the right arrow for previous and language 2 the left
        // arrow; any other language keeps the layout's default icons.
        if (Utils.isRTL(dreamsList) && dreamsList.language == 1) {
            requireView().findViewById<ImageView>(R.id.previous).setImageResource(R.drawable.right_arrow)
            requireView().findViewById<ImageView>(R.id.next).setImageResource(R.drawable.left_arrow)
            requireView().findViewById<ImageView>(R.id.moveToFirst).setImageResource(R.drawable.forward_to_last)
            requireView().findViewById<ImageView>(R.id.moveToLast).setImageResource(R.drawable.back_to_first)
        } else if (Utils.isRTL(dreamsList) && dreamsList.language == 2) {
            requireView().findViewById<ImageView>(R.id.previous).setImageResource(R.drawable.left_arrow)
            requireView().findViewById<ImageView>(R.id.next).setImageResource(R.drawable.right_arrow)
            requireView().findViewById<ImageView>(R.id.moveToFirst).setImageResource(R.drawable.back_to_first)
            requireView().findViewById<ImageView>(R.id.moveToLast).setImageResource(R.drawable.forward_to_last)
        } else if (!Utils.isRTL(dreamsList) && dreamsList.language == 1) {
            requireView().findViewById<ImageView>(R.id.previous).setImageResource(R.drawable.right_arrow)
            requireView().findViewById<ImageView>(R.id.next).setImageResource(R.drawable.left_arrow)
            requireView().findViewById<ImageView>(R.id.moveToFirst).setImageResource(R.drawable.forward_to_last)
            requireView().findViewById<ImageView>(R.id.moveToLast).setImageResource(R.drawable.back_to_first)
        } else if (!Utils.isRTL(dreamsList) && dreamsList.language == 2) {
            requireView().findViewById<ImageView>(R.id.previous).setImageResource(R.drawable.left_arrow)
            requireView().findViewById<ImageView>(R.id.next).setImageResource(R.drawable.right_arrow)
            requireView().findViewById<ImageView>(R.id.moveToFirst).setImageResource(R.drawable.back_to_first)
            requireView().findViewById<ImageView>(R.id.moveToLast).setImageResource(R.drawable.forward_to_last)
        }
    }

    /**
     * Called from outside to rebuild the list; it returns quietly rather than failing when
     * detached or viewless.
     */
    fun refreshContent() {
        if (activity == null) {
            return
        }
        // view is null before onCreateView and after onDestroyView; finding the pages icon stands
        // in for a fully inflated layout.
        if (view?.findViewById<ImageView>(R.id.pages) == null) {
            return
        }
        loadData()
    }

}
