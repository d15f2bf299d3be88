package com.valnozo.about

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.browser.MBrowser
import com.valnozo.constants.Constants
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class AboutUs : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every lookup below, since all the views they expect come from this
        // layout.
        replaceContentLayout(R.layout.activity_about_us)

        themeSettings()

        findViewById<ImageView>(R.id.menu).setOnClickListener {
            val menu: ImageView = findViewById(R.id.menu)
            Utils.clickEffect(menu)
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            val back: ImageView = findViewById(R.id.back)
            Utils.clickEffect(back)
            finish()
        }

        findViewById<ImageView>(R.id.share).setOnClickListener {
            val share: ImageView = findViewById(R.id.share)
            Utils.clickEffect(share)

            val website = resources.getString(R.string.websiteUrl)
            val facebookPage = resources.getString(R.string.facebook1)
            val facebookGroup = resources.getString(R.string.facebook2)
            val twitter = resources.getString(R.string.twitter)

            val text =
                "$website\nFacebook Page:\n" + "https://www.facebook.com" + facebookPage + "\nFacebook Group:\n" + "https://www.facebook.com" + facebookGroup + "\nTwitter:\n" + "https://twitter.com" + twitter.replace(
                    "@",
                    "/"
                )

            Utils.shareText(this, "", text)
        }

        findViewById<Button>(R.id.contactUs).setOnClickListener {
            val contactUs: Button = findViewById(R.id.contactUs)
            Utils.clickEffect(contactUs)
            val intent = Intent(this, MBrowser::class.java)
            // The address goes under the "url" key, the same key the website link uses.
            intent.putExtra("url", Constants.contactUs)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.websiteUrl).setOnClickListener {
            val website: TextView = findViewById(R.id.websiteUrl)
            Utils.clickEffect(website)
            val intent = Intent(this, MBrowser::class.java)
            intent.putExtra("url", resources.getString(R.string.websiteUrl))
            startActivity(intent)
        }

        findViewById<TextView>(R.id.email).setOnClickListener {
            val email: TextView = findViewById(R.id.email)
            Utils.clickEffect(email)
            // ACTION_SENDTO with a mailto URI targets apps that handle that scheme. The address is
            // also set in EXTRA_EMAIL, and the subject and body start empty.
            val emailIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", resources.getString(R.string.email), null)
            )
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.email)))
            // Wrapping the intent in a chooser makes the system show its app picker instead of
            // going to a default handler.
            startActivity(
                Intent.createChooser(
                    emailIntent,
                    resources.getString(R.string.send_email)
                )
            )
        }

        findViewById<TextView>(R.id.facebook1).setOnClickListener {
            val facebookPage: TextView = findViewById(R.id.facebook1)
            Utils.clickEffect(facebookPage)
            // Uses the same host concatenation as the share text, so the resource must supply the
            // leading slash.
            val facebookIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com" + resources.getString(R.string.facebook1))
            )
            startActivity(
                Intent.createChooser(
                    facebookIntent,
                    resources.getString(R.string.choose)
                )
            )
        }

        findViewById<TextView>(R.id.facebook2).setOnClickListener {
            val facebookGroup: TextView = findViewById(R.id.facebook2)
            Utils.clickEffect(facebookGroup)
            val facebookIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com" + resources.getString(R.string.facebook2))
            )
            startActivity(
                Intent.createChooser(
                    facebookIntent,
                    resources.getString(R.string.choose)
                )
            )
        }

        findViewById<TextView>(R.id.twitter).setOnClickListener {
            val twitter: TextView = findViewById(R.id.twitter)
            Utils.clickEffect(twitter)
            val twitterUrl = resources.getString(R.string.twitter)
            // The '@' to '/' swap turns the handle into a URL path, matching the shared text.
            val twitterIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("https://twitter.com" + twitterUrl.replace("@", "/"))
            )
            startActivity(
                Intent.createChooser(
                    twitterIntent,
                    resources.getString(R.string.choose)
                )
            )
        }

        // Looks up this app's own package info. On NameNotFoundException the trace is printed and
        // the version view keeps whatever text the layout gives it.
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val version = findViewById<TextView>(R.id.version)
            // The version name goes through Utils.getLocaleString and is then placed after the
            // label and a colon.
            version.text = resources.getString(R.string.version) + ": " + Utils.getLocaleString(this,pInfo.versionName.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val copyright = findViewById<TextView>(R.id.copyright)
        // The trailing space separates this label from the period, which is shown in its own view.
        copyright.text = resources.getString(R.string.copyright) + " "

        val copyrightPeriod = findViewById<TextView>(R.id.copyrightPeriod)
        copyrightPeriod.text = resources.getString(R.string.copyrightDate)

    }

    /**
     * Tints the three toolbar icons and replaces the backgrounds of the main block and contact
     * button with drawables from Utils. It reads views, so it runs only after the layout is set.
     */
    private fun themeSettings() {
        val menu: ImageView = findViewById(R.id.menu)
        Utils.setTintColor(this,menu)

        val back: ImageView = findViewById(R.id.back)
        Utils.setTintColor(this,back)

        val share: ImageView = findViewById(R.id.share)
        Utils.setTintColor(this,share)

        val mainBlock: LinearLayout = findViewById(R.id.mainBlock)
        mainBlock.background = Utils.getHomeBlockDrawable(this)

        val contactUs: Button = findViewById(R.id.contactUs)
        contactUs.background = Utils.getRoundButton(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs after the superclass has done its teardown.
        LogUtil.loge("About onDestroy")
    }
}
