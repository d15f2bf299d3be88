/*
 * Checks three screens through Robolectric. AboutUs shows its version and turns share, mail and
 * social-link clicks into chooser intents or in-app browser launches. HelpHome's two-page pager
 * moves the filled dot as the page changes. MBrowser loads the url extra, goes to
 * Constants.website on home, and finishes when the url is empty or absent. Each click is checked
 * by taking started intents off the shadow application one at a time, in click order, so every
 * click must be matched by exactly one read.
 */
package com.valnozo.about

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valnozo.AppTestRunner
import com.valnozo.R
import com.valnozo.browser.MBrowser
import com.valnozo.constants.Constants
import com.valnozo.help.HelpHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AboutHelpBrowserTest {
    /**
     * A getter, so every use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the next started activity, requires it to be a chooser and returns the intent wrapped
     * in it; the non-null assertion fails the test if the chooser carries no EXTRA_INTENT.
     */
    private fun chosen(): Intent {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun aboutShowsVersionAndOpensShareContactAndLinks() {
        val activity = Robolectric.buildActivity(AboutUs::class.java).setup().get()
        // The label is the version string resource, a colon, a space and the version name,
        // expected here as 1.0.
        assertEquals(app.getString(R.string.version) + ": 1.0", activity.findViewById<TextView>(R.id.version).text.toString())

        // Share goes through a chooser as ACTION_SEND; its text begins with the website and
        // includes full Facebook and Twitter addresses built from string resources.
        activity.findViewById<android.view.View>(R.id.share).performClick()
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(app.getString(R.string.websiteUrl)))
        assertTrue(text.contains("https://www.facebook.com" + app.getString(R.string.facebook1)))
        // The Twitter handle's @ becomes a slash, so a resource "@name" gives the host followed by
        // "/name".
        assertTrue(text.contains("https://twitter.com" + app.getString(R.string.twitter).replace("@", "/")))

        // Contact us puts Constants.contactUs under the "url" extra; the website label opens
        // MBrowser inside the app instead of a chooser.
        activity.findViewById<Button>(R.id.contactUs).performClick()
        assertEquals(Constants.contactUs, shadowOf(app).nextStartedActivity.getStringExtra("url"))
        activity.findViewById<TextView>(R.id.websiteUrl).performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(MBrowser::class.java.name, site.component!!.className)
        assertEquals(app.getString(R.string.websiteUrl), site.getStringExtra("url"))

        // Email goes through a chooser as SENDTO with a mailto URI whose scheme-specific part is
        // the address resource.
        activity.findViewById<TextView>(R.id.email).performClick()
        val mail = chosen()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(app.getString(R.string.email), mail.data!!.schemeSpecificPart)

        activity.findViewById<TextView>(R.id.facebook2).performClick()
        assertEquals("https://www.facebook.com" + app.getString(R.string.facebook2), chosen().data.toString())
        activity.findViewById<TextView>(R.id.twitter).performClick()
        assertEquals("https://twitter.com" + app.getString(R.string.twitter).replace("@", "/"), chosen().data.toString())
    }

    @Test
    fun helpHasTwoPagesWithDots() {
        val activity = Robolectric.buildActivity(HelpHome::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(2, pager.adapter!!.count)
        // Reads the default of the dot's solid color state list; the non-null assertion fails if
        // the dot's GradientDrawable has no solid color.
        fun fill(id: Int) = (activity.findViewById<android.view.View>(id).background as GradientDrawable).color!!.defaultColor
        val filled = fill(R.id.dotOne)
        assertNotEquals(filled, fill(R.id.dotTwo))
        // Jumps without animation, then runs the main looper five steps of 50 ms so the
        // page-change handling repaints the dots before they are read.
        pager.setCurrentItem(1, false)
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
        assertEquals(filled, fill(R.id.dotTwo))
        assertNotEquals(filled, fill(R.id.dotOne))
    }

    @Test
    fun browserLoadsTheGivenUrlAndClosesWithoutOne() {
        val url = "https://www.example.com/page"
        // Given a url, MBrowser loads it at once; the home button replaces it with
        // Constants.website.
        val activity = Robolectric.buildActivity(MBrowser::class.java, Intent(app, MBrowser::class.java).putExtra("url", url)).setup().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        activity.findViewById<android.view.View>(R.id.home).performClick()
        assertEquals(Constants.website, shadowOf(web).lastLoadedUrl)

        // An empty url and no url extra at all both make the activity finish during setup.
        val empty = Robolectric.buildActivity(MBrowser::class.java, Intent(app, MBrowser::class.java).putExtra("url", "")).setup().get()
        assertTrue(empty.isFinishing)
        assertTrue(Robolectric.buildActivity(MBrowser::class.java).setup().get().isFinishing)
    }
}
