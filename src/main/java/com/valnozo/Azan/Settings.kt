/*
 * Shows the app settings as an accordion of twelve sections, each with a shared collapsed header
 * and its own expanded editor. loadAccordion registers a collapsed factory and a setting-specific
 * expanded factory for every view type from 1 to 12, restores the expanded item id and then calls
 * loadData to fill the adapter with one titled item per view type. List position i always maps to
 * view type i + 1 and to title i of getItemTitle. While the screen is resumed, two broadcast
 * receivers restart it when the language or theme changes.
 */
package com.valnozo.Azan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import com.valnozo.Azan.accordion.CollapsedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.Azan.settings.AsrCalc
import com.valnozo.Azan.settings.AzanAudio
import com.valnozo.Azan.settings.BeforeAfter
import com.valnozo.Azan.settings.ColorTheme
import com.valnozo.Azan.settings.HightLatCalc
import com.valnozo.Azan.settings.HijriCalOffset
import com.valnozo.Azan.settings.LocationDetect
import com.valnozo.Azan.settings.NightMode
import com.valnozo.Azan.settings.PrayerCalc
import com.valnozo.Azan.settings.PrayerTimesOffset
import com.valnozo.Azan.settings.SelectLanguage
import com.valnozo.Azan.settings.SelectTimeZone
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.FancyAccordionView
import com.sysdata.widget.accordion.Item
import com.sysdata.widget.accordion.ItemAdapter

class Settings: BaseActivity() {

    /**
     * Bundle key for the id of the expanded section; loadAccordion reads it and falls back to -1L
     * when the key is absent.
     */
    private val KEY_EXPANDED_ID = "expandedId"
    var mRecyclerView: FancyAccordionView? = null
    var locationDetect: LocationDetect.Factory? = null
    var mListener: ItemAdapter.OnItemClickedListener? = null
    /**
     * One view type per section; loadData assumes viewTypes[i] equals i + 1, so renumbering or
     * reordering this array needs matching changes in loadData and getItemTitle.
     */
    val viewTypes = arrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before themeSettings and loadAccordion run, because both look
        // views up by id.
        replaceContentLayout(R.layout.activity_settings)
        themeSettings()
        loadAccordion(savedInstanceState)
        // Empty handler: clicks reported to this listener do nothing beyond the accordion's own
        // behaviour.
        mListener = ItemAdapter.OnItemClickedListener { holder, itemId ->

        }
        findViewById<ImageView>(R.id.menu).setOnClickListener(View.OnClickListener {
            val iv = findViewById<ImageView>(R.id.menu)
            // Plays the click effect on the icon, then opens or closes the navigation drawer.
            Utils.clickEffect(iv)
            drawerToggle()
        })

        findViewById<ImageView>(R.id.back).setOnClickListener(View.OnClickListener {
            val iv = findViewById<ImageView>(R.id.back)
            Utils.clickEffect(iv)
            finish()
        })
    }

    private fun themeSettings() {
        val context = this
        val menu = findViewById<ImageView>(R.id.menu)
        Utils.setTintColor(context, menu)
        val back = findViewById<ImageView>(R.id.back)
        Utils.setTintColor(context, back)

    }
    /**
     * On a "LanguageChanged" broadcast, finishes this instance and starts a new Settings with a
     * true "LanguageChanged" extra, so all views and titles are built again from resources.
     */
    private val LanguageChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
            val intent = Intent(context, Settings::class.java)
            intent.putExtra("LanguageChanged", true)
            startActivity(intent)
        }
    }

    /**
     * Does the same restart as LanguageChanged, triggered by "ThemeChanged" and tagged with a true
     * "ThemeChanged" extra.
     */
    private val ThemeChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
            val intent = Intent(context, Settings::class.java)
            intent.putExtra("ThemeChanged", true)
            startActivity(intent)
        }
    }

    /**
     * Order matters: every view type gets both factories before loadData sets the items, and the
     * saved expanded id is applied before the items arrive. Example: index 3 registers the
     * collapsed header for view type 4 and the LocationDetect factory, and loadData later creates
     * the item at position 3 with view type 4 and the locationDetect title.
     */
    private fun loadAccordion(savedInstanceState: Bundle?) {
        mRecyclerView = findViewById(R.id.fancy_accordion_view)

        addCollapsedView(viewTypes[0])
        mRecyclerView!!.setExpandedViewHolderFactory(
                SelectLanguage.Factory.create(R.layout.settings_language), mListener, viewTypes[0]
        )

        addCollapsedView(viewTypes[1])
        val context = this
        mRecyclerView!!.setExpandedViewHolderFactory(
                ColorTheme.Factory.create(context, R.layout.color_theme), mListener, viewTypes[1]
        )
        addCollapsedView(viewTypes[2])
        mRecyclerView!!.setExpandedViewHolderFactory(
                NightMode.Factory.create(context, R.layout.night_mode), mListener, viewTypes[2]
        )
        addCollapsedView(viewTypes[3])
        // This is the only factory kept in a field, so the LocationDetect instance stays reachable
        // from the activity after registration.
        locationDetect = LocationDetect.Factory.create(context, R.layout.settings_location)
        mRecyclerView!!.setExpandedViewHolderFactory(
                locationDetect, mListener, viewTypes[3]
        )

        addCollapsedView(viewTypes[4])
        mRecyclerView!!.setExpandedViewHolderFactory(
                SelectTimeZone.Factory.create(R.layout.settings_timezone), mListener, viewTypes[4]
        )

        addCollapsedView(viewTypes[5])
        mRecyclerView!!.setExpandedViewHolderFactory(
                PrayerCalc.Factory.create(R.layout.settings_prayercalc), mListener, viewTypes[5]
        )

        addCollapsedView(viewTypes[6])
        mRecyclerView!!.setExpandedViewHolderFactory(
                AsrCalc.Factory.create(R.layout.settings_ascalc), mListener, viewTypes[6]
        )

        addCollapsedView(viewTypes[7])
        mRecyclerView!!.setExpandedViewHolderFactory(
                HightLatCalc.Factory.create(R.layout.settings_highlat), mListener, viewTypes[7]
        )

        addCollapsedView(viewTypes[8])
        mRecyclerView!!.setExpandedViewHolderFactory(
                HijriCalOffset.Factory.create(R.layout.settings_hijircaloffset), mListener, viewTypes[8]
        )

        addCollapsedView(viewTypes[9])
        mRecyclerView!!.setExpandedViewHolderFactory(
                PrayerTimesOffset.Factory.create(R.layout.settings_prayertimesoffset), mListener, viewTypes[9]
        )

        addCollapsedView(viewTypes[10])
        mRecyclerView!!.setExpandedViewHolderFactory(
                BeforeAfter.Factory.create(R.layout.settings_beforeafter), mListener, viewTypes[10]
        )

        addCollapsedView(viewTypes[11])
        mRecyclerView!!.setExpandedViewHolderFactory(
                AzanAudio.Factory.create(R.layout.settings_azanaudio), mListener, viewTypes[11]
        )


        if (savedInstanceState != null) {
            // Runs only when the activity is recreated with saved state.
            val id = savedInstanceState.getLong(KEY_EXPANDED_ID, -1L)
            mRecyclerView!!.setExpandedItemId(id)
        }
        loadData()
    }

    /**
     * Every section shares the same collapsed layout and differs only in view type, so the headers
     * differ only in the title that loadData gives them.
     */
    private fun addCollapsedView(viewType: Int) {
        mRecyclerView!!.setCollapsedViewHolderFactory(
                CollapsedViewHolder.Factory.create(R.layout.layout_collapsed),
                mListener,
                viewType
        )
    }


    /**
     * Builds one ExpandableItemHolder per entry in viewTypes, with an empty second argument to
     * SampleItem.create, and passes the whole list to the accordion in one call. For i = 0 this
     * gives the changeLang title with view type 1, which matches the SelectLanguage factory.
     */
    private fun loadData() {
        val count = viewTypes.size
        val items = ArrayList<ExpandableItemHolder<Item>>()
        for (i in 0 until count) {
            // view types start at 1, positions at 0
            items.add(
                    ExpandableItemHolder<Item>(SampleItem.create(getItemTitle(i), ""), i + 1)
            )
        }
        mRecyclerView!!.setAdapterItems(items)
    }

    /**
     * Maps positions 0 to 11 to string resources in the same order as the factories in
     * loadAccordion; any other position yields an empty title.
     */
    private fun getItemTitle(position: Int): String {
        when (position) {
            0 -> return resources.getString(R.string.changeLang)
            1 -> return resources.getString(R.string.select_theme)
            2 -> return resources.getString(R.string.night_mode)
            3 -> return resources.getString(R.string.locationDetect)
            4 -> return resources.getString(R.string.timezone)
            5 -> return resources.getString(R.string.prayerCalc)
            6 -> return resources.getString(R.string.asrCalc)
            7 -> return resources.getString(R.string.hightLatCal)
            8 -> return resources.getString(R.string.hijriCalendarOffset)
            9 -> return resources.getString(R.string.prayerTimesOffset)
            10 -> return resources.getString(R.string.beforeAndAfter)
            11 -> return resources.getString(R.string.azanAudio)

        }
        return ""
    }

    /**
     * Receivers are registered on each resume and removed on each pause, so broadcasts sent while
     * the screen is paused or stopped are missed and restarts happen only while it is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter("LanguageChanged")
        registerReceiver(LanguageChanged, intentFilter)
        val themeFilter = IntentFilter("ThemeChanged")
        registerReceiver(ThemeChanged, themeFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(LanguageChanged)
        unregisterReceiver(ThemeChanged)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
