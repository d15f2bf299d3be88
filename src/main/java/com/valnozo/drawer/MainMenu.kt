/*
 * Builds the drawer menu fragment. It inflates the menu layout after applying the saved language,
 * paints the drawer background and tints the entry icons, then wires each entry row to a click
 * handler. Every handler plays a click effect on its row, starts a screen, a link or a share, and
 * then broadcasts an intent with the action CloseMenu. The tint and listener setup looks views up
 * through requireView, so it needs the view returned by onCreateView. onDestroyView detaches
 * callbacks from the icon drawables before the fragment's view is torn down.
 */
package com.valnozo.drawer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.valnozo.Audio.AudioHome
import com.valnozo.Azan.Settings
import com.valnozo.Azkar.AzkarHome
import com.valnozo.Mosques.MosquesHome
import com.valnozo.Qibla.QiblaHome
import com.valnozo.Quran.QuranHome
import com.valnozo.R
import com.valnozo.about.AboutUs
import com.valnozo.browser.MBrowser
import com.valnozo.calendar.CalendarHome
import com.valnozo.constants.Constants
import com.valnozo.dreams.DreamsHome
import com.valnozo.hadith.HadithHome
import com.valnozo.help.HelpHome
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.TafsirHome
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

/**
 * Keeps no fields of its own; every view is looked up again through requireView each time it is
 * needed, including inside the click handlers.
 */
class MainMenu : Fragment() {

    /**
     * The language is applied before inflation, so any locale change made by
     * Utils.setLanguageForApp is already in place when the layout's strings are resolved. Both
     * casts of activity need the fragment to be attached; on a null activity the cast throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.setLanguageForApp(activity as Context, SettingsStore.getLanguage(activity as Activity))
        val view = inflater.inflate(R.layout.main_menu, container, false)
        themeSettings(view)
        return view
    }

    /**
     * Replaces the background of the root drawerMain layout with the drawable from
     * Utils.getDrawer, so the theme is set once per inflated view.
     */
    private fun themeSettings(view: View) {
        val drawerLayout: RelativeLayout = view.findViewById(R.id.drawerMain)
        drawerLayout.background = Utils.getDrawer(activity as Context)
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated menu here; before that point it
     * would throw IllegalStateException.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // One context is reused for all sixteen tint calls below, each applied to an icon
        // ImageView in the menu layout.
        val context = activity as Context
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.azkarImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.quranImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.qiblaImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.calendarImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.websiteImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.mosquesImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.shareImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.rateUsImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.settingsImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.aboutImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.contactImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.helpImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.audioImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.hadithImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.tafsirImg))
        Utils.setTintColor(context, requireView().findViewById<ImageView>(R.id.dreamsImg))

        // Each handler finds its row again at click time rather than capturing it, so the lookup
        // uses whichever view the fragment holds when the user taps. Order inside a handler is
        // effect first, then the launch, then the CloseMenu broadcast, so the new screen is
        // already requested when any listener for that action reacts.
        requireView().findViewById<LinearLayout>(R.id.quran).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.quran)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, QuranHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.settings).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.settings)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, Settings::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.qibla).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.qibla)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, QiblaHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Like the hadith and dreams handlers below, this one sets FLAG_ACTIVITY_CLEAR_TOP. If an
        // AzkarHome instance is already in the task, the activities above it are finished instead
        // of a second copy being stacked on top. The other screen handlers start their targets
        // without flags.
        requireView().findViewById<LinearLayout>(R.id.azkar).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.azkar)
            Utils.clickEffect(layout)
            val intentAzkar = Intent(activity, AzkarHome::class.java)
            intentAzkar.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intentAzkar)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Opens the in-app browser rather than an external one; the target page is passed as the
        // url extra, here Constants.website.
        requireView().findViewById<LinearLayout>(R.id.website).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.website)
            Utils.clickEffect(layout)
            val intentWebsite = Intent(activity, MBrowser::class.java)
            intentWebsite.putExtra("url", Constants.website)
            startActivity(intentWebsite)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Same browser path as the website row, but with Constants.contactUs as the url extra, so
        // both rows share MBrowser and differ only in that value.
        requireView().findViewById<LinearLayout>(R.id.contact).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.contact)
            Utils.clickEffect(layout)
            val intentContact = Intent(activity, MBrowser::class.java)
            intentContact.putExtra("url", Constants.contactUs)
            startActivity(intentContact)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Starts no activity of its own; it hands Constants.storeLink to Utils.shareText and still
        // sends CloseMenu afterwards.
        requireView().findViewById<LinearLayout>(R.id.share).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.share)
            Utils.clickEffect(layout)
            Utils.shareText(activity as Activity, "", Constants.storeLink)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Uses the same Constants.storeLink as the share row, but passes it to
        // Utils.openUrlInBrowser instead of the in-app MBrowser.
        requireView().findViewById<LinearLayout>(R.id.rateUs).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.rateUs)
            Utils.clickEffect(layout)
            Utils.openUrlInBrowser(activity as Activity, Constants.storeLink)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.mosques).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.mosques)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, MosquesHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.about).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.about)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, AboutUs::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.help).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.help)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, HelpHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.calendar).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.calendar)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, CalendarHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }
        // The audio icon is tinted in onActivityCreated, and this row launches AudioHome with a
        // plain intent, like the quran, qibla and calendar rows.
        requireView().findViewById<LinearLayout>(R.id.audio).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.audio)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, AudioHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // Sets FLAG_ACTIVITY_CLEAR_TOP before starting HadithHome, so an existing HadithHome in
        // the task is brought forward with the screens above it cleared.
        requireView().findViewById<LinearLayout>(R.id.hadith).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.hadith)
            Utils.clickEffect(layout)
            val intentHadith = Intent(activity, HadithHome::class.java)
            intentHadith.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intentHadith)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        requireView().findViewById<LinearLayout>(R.id.tafsir).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.tafsir)
            Utils.clickEffect(layout)
            startActivity(Intent(activity, TafsirHome::class.java))
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

        // The last handler repeats the CLEAR_TOP pattern for DreamsHome. A new row added here
        // needs its own icon id in the tint list above and, if its drawable should be detached, in
        // onDestroyView.
        requireView().findViewById<LinearLayout>(R.id.dreams).setOnClickListener {
            val layout = requireView().findViewById<LinearLayout>(R.id.dreams)
            Utils.clickEffect(layout)
            val intentDreams = Intent(activity, DreamsHome::class.java)
            intentDreams.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intentDreams)
            (activity as Activity).sendBroadcast(Intent("CloseMenu"))
        }

    }

    /**
     * Sets the callback of each listed icon drawable to null, so the drawable no longer points
     * back at its ImageView once the view is gone. Each icon is checked for a null drawable first,
     * because assigning the callback on a missing drawable would throw.
     */
    override fun onDestroyView() {
        // The map image is included here even though it gets no tint in onActivityCreated; the
        // list is matched by id, not by the tint list.
        if (requireView().findViewById<ImageView>(R.id.map).drawable != null)
            requireView().findViewById<ImageView>(R.id.map).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.hadithImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.hadithImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.tafsirImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.tafsirImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.dreamsImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.dreamsImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.qiblaImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.qiblaImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.calendarImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.calendarImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.websiteImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.websiteImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.mosquesImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.mosquesImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.shareImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.shareImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.rateUsImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.rateUsImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.aboutImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.aboutImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.contactImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.contactImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.settingsImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.settingsImg).drawable.callback = null
        if (requireView().findViewById<ImageView>(R.id.helpImg).drawable != null)
            requireView().findViewById<ImageView>(R.id.helpImg).drawable.callback = null
        // super.onDestroyView is called only after the loop, because requireView must still return
        // the menu view while the drawables are detached. The log line runs last, after the view
        // has been released.
        super.onDestroyView()
        LogUtil.loge("Menu onDestroyView")
    }

}
