/*
 * Gathers helpers shared across the app: digit and locale conversion, prayer-setting defaults by
 * country, file locations for downloaded recitations and databases, bitmap capture of views, and a
 * large set of themed drawables and color setters. Most UI helpers take colors from the current
 * theme through getColorFromAttr and sizes through convertDpToPixel, so their output follows
 * whichever theme the passed context carries. Language, theme and prayer settings are read from
 * and written to SettingsStore. Because of that, getLocaleString, isRTL and isDarkTheme change
 * behavior as soon as those settings change. Directory helpers create missing folders as a side
 * effect, so path lookups also prepare the storage layout before files are written.
 */
package com.valnozo.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.chibde.R as ChibdeR
import com.valnozo.R
import com.valnozo.application.LocaleHelper
import com.valnozo.constants.Constants
import com.valnozo.hadith.database.HadithDb
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.database.TafsirDb

import java.io.File
import java.util.ArrayList
import java.util.Locale

import top.defaults.drawabletoolbox.DrawableBuilder

/**
 * Provides useful methods that can be used throughout the application.
 */
object Utils {
    /**
     * Dims the view to half opacity and restores full opacity 100 ms later. The no-argument
     * Handler binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the main thread.
     */
    fun clickEffect(view: View) {
        view.alpha = 0.5f
        Handler().postDelayed({ view.alpha = 1f }, 100)
    }

    /**
     * color is a color resource id, resolved through ContextCompat before being applied as the
     * image's color filter, unlike changeStatusBarColor, which takes a ready color value.
     */
    fun changeImageViewColor(context: Context, imageView: ImageView, color: Int) {
        imageView.setColorFilter(ContextCompat.getColor(context, color))
    }

    /**
     * color must be an already resolved color int. Below Lollipop the call does nothing, because
     * Window.statusBarColor does not exist there.
     */
    fun changeStatusBarColor(ctx: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and the system-bar-background flag added because the
            // window ignores statusBarColor unless it draws the system bar backgrounds itself.
            val window = ctx.window
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // finally change the color
            window.statusBarColor = color
        }
    }

    /**
     * Switches the JVM default locale and this context's resource configuration to the given
     * language code, then passes the same code to LocaleHelper. Strings loaded afterwards through
     * this context use the new language.
     */
    fun setLanguageForApp(context: Context, language: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // On API 17 and later the layout direction is also set from the locale, so a
            // right-to-left language mirrors layouts; older versions only swap the locale.
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = context.resources.configuration
            config.locale = locale
            config.setLayoutDirection(locale)
            // updateConfiguration changes the Resources of this context in place, so views
            // inflated after this call pick up the new locale.
            context.resources.updateConfiguration(
                config,
                context.resources.displayMetrics
            )
        } else {

            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = context.resources.configuration
            config.locale = locale
            context.resources.updateConfiguration(
                config,
                context.resources.displayMetrics
            )
        }
        // LocaleHelper receives the code after the resources are already updated, so both places
        // hold the same language when this returns.
        LocaleHelper.setLocale(context, language)
    }

    /**
     * Formats a string for the app language stored in SettingsStore. For Arabic, Western digits
     * become Arabic-Indic digits, and the markers am and pm are swapped for the localized strings.
     * For any other language, Arabic-Indic digits are turned back into Western ones. For example,
     * "05:30 pm" becomes Arabic-Indic digits followed by the R.string.pm text in Arabic, and stays
     * unchanged otherwise.
     */
    fun getLocaleString(context: Context, str: String): String {
        return if (SettingsStore.getLanguage(context) == Constants.ar) {

            val str2 = str.replace("0", "٠").replace("1", "١").replace("2", "٢")
                .replace("3", "٣").replace("4", "٤")
                .replace("5", "٥").replace("6", "٦").replace("7", "٧")
                .replace("8", "٨").replace("9", "٩")
            // Matching is case-sensitive, so an upper-case "AM" or "PM" passes through
            // untranslated.
            var str3 = str2.replace("am", context.resources.getString(R.string.am))
            str3.replace("pm", context.resources.getString(R.string.pm))

        } else {
            str.replace("٠", "0").replace("١", "1").replace("٢", "2")
                .replace("٣", "3").replace("٤", "4")
                .replace("٥", "5").replace("٦", "6").replace("٧", "7")
                .replace("٨", "8").replace("٩", "9")
        }
    }

    /**
     * Maps each Arabic-Indic digit (U+0660 to U+0669) to its Western counterpart and leaves every
     * other character alone. getSurahDownloadName relies on this so that file names keep Western
     * digits.
     */
    fun getEnglishString(str: String): String {
        return str.replace("٠", "0").replace("١", "1").replace("٢", "2")
            .replace("٣", "3").replace("٤", "4")
            .replace("٥", "5").replace("٦", "6").replace("٧", "7")
            .replace("٨", "8").replace("٩", "9")
    }

    /**
     * Inverse of getEnglishString: each Western digit 0 to 9 becomes the matching Arabic-Indic
     * digit, so "114" becomes three Arabic-Indic digits; other characters are unchanged.
     */
    fun getArabicString(str: String): String {
        return str.replace("0", "٠").replace("1", "١").replace("2", "٢")
            .replace("3", "٣").replace("4", "٤")
            .replace("5", "٥").replace("6", "٦").replace("7", "٧")
            .replace("8", "٨").replace("9", "٩")
    }

    /**
     * Chooses the Asr juristic method from a country code. If the upper-cased code appears in
     * Constants.hanafiCountries, the Hanafi method is stored; otherwise the standard method is
     * stored, so every call overwrites the previous setting. A lower-case code is matched the same
     * as its upper-case form.
     */
    fun setCountryAsrCalculation(context: Context, countryCode: String) {
        LogUtil.loge("setCountryAsrCalculation: " + countryCode.toUpperCase())

        // done records whether a match was found, so the standard method is written only when the
        // loop ends without one.
        var done = false
        for (code in Constants.hanafiCountries) {
            if (code == countryCode.toUpperCase()) {
                SettingsStore.setJuristicMethod(context, Constants.hanafi)
                done = true
                break
            }
        }

        if (!done) {
            SettingsStore.setJuristicMethod(context, Constants.standard)
        }

        LogUtil.loge("asrCalc: " + SettingsStore.getJuristicMethod(context))
    }

    /**
     * Stores the calculation method that Constants.calcMap gives for the upper-cased country code.
     * When the country is absent it falls back to Constants.MWL, so a setting is always written.
     */
    fun setCountryCalcMethod(context: Context, countryCode: String) {
        LogUtil.loge("setCountryCalcMethod: " + countryCode.toUpperCase())

        if (Constants.calcMap.containsKey(countryCode.toUpperCase())) {
            // The elvis fallback also covers a key that is present but mapped to null, which keeps
            // the stored value non-null.
            val value = Constants.calcMap[countryCode.toUpperCase()] ?: Constants.MWL
            SettingsStore.setCalculationMethod(context, value)
        } else {
            SettingsStore.setCalculationMethod(context, Constants.MWL)
        }

        LogUtil.loge("calcMethod: " + SettingsStore.getCalculationMethod(context))
    }

    /**
     * Scales dp by densityDpi divided by the baseline density of 160. On a 480 dpi screen the
     * factor is 3, so 10 dp yields 30 px. Callers that need an integer size truncate the result
     * with toInt().
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Divides px by the display density and adds 0.5 before truncating, which rounds to the
     * nearest integer; at density 2.0 an input of 20 gives 10.
     */
    fun convertPixelToDp(px: Int, context: Context): Int {
        return (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Removes the listed Arabic combining marks (the short vowels, tanween, shadda, sukun, maddah
     * above and superscript alef) one code point at a time, leaving base letters untouched. Each
     * replace is a separate pass over the whole text.
     */
    fun getArabicWithoutDiacritics(text: String): String {
        val unicodeDiacritics = arrayOf(
            "\u0650",
            "\u064F",
            "\u0653",
            "\u0670",
            "\u0652",
            "\u064C",
            "\u064D",
            "\u064B",
            "\u0651",
            "\u064E"
        )
        var finalText = text
        for (unicode in unicodeDiacritics) {
            finalText = finalText.replace(unicode, "")
        }
        return finalText
    }

    /**
     * Builds a plain-text ACTION_SEND intent and wraps it in a chooser titled with R.string.share,
     * so the user picks the target app each time.
     */
    fun shareText(activity: Activity, subject: String, text: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_SUBJECT, subject)
        share.putExtra(Intent.EXTRA_TEXT, text)

        activity.startActivity(Intent.createChooser(share, activity.resources.getString(R.string.share)))
    }

    /**
     * Opens the parsed URI with ACTION_VIEW. startActivity throws ActivityNotFoundException when
     * no installed app can handle the URI.
     */
    fun openUrlInBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Builds an android.resource URI from the package name and the entry of Constants.azanSounds
     * at position. position must be a valid index, or the array access throws.
     */
    fun getAzanSoundUri(context: Context, position: Int): Uri {
        return Uri.parse("android.resource://" + context.packageName + "/" + Constants.azanSounds[position])
    }

    /**
     * Same scheme as getAzanSoundUri, but indexed into Constants.alertSounds, so the same position
     * refers to a different list.
     */
    fun getAlertSoundUri(context: Context, position: Int): Uri {
        return Uri.parse("android.resource://" + context.packageName + "/" + Constants.alertSounds[position])
    }

    // apply background and fill canvas
    fun getBitmapFromView(view: View): Bitmap {
        // Renders the view into a new ARGB_8888 bitmap of its current size: the background
        // drawable is painted first, or white when there is none, and then the view itself on top.
        // The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        val bgDrawable = view.background
        if (bgDrawable != null) {
            bgDrawable.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return returnedBitmap
    }

    // to retrieve all ListView items into single Bitmap with canvas
    fun getWholeListViewItemsToBitmap(listView: ListView): Bitmap {

        // Renders every adapter item, not only the visible rows, into one tall bitmap. Each row is
        // created fresh with a null convertView, measured at the list's exact width with unbounded
        // height, laid out, and captured through its drawing cache. The row heights are summed to
        // size the final bitmap.
        val adapter = listView.adapter
        val itemCount = adapter.count
        var allItemsHeight = 0
        val bitmaps = ArrayList<Bitmap?>()

        // For three rows 100, 150 and 120 px tall, allItemsHeight ends at 370, and the rows are
        // later drawn at y offsets 0, 100 and 250.
        for (i in 0 until itemCount) {

            val childView = adapter.getView(i, null, listView)
            // Measuring with UNSPECIFIED height lets each row report its full natural height. The
            // drawing cache needs that size because the row is never attached to a window.
            childView.measure(
                View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            childView.layout(0, 0, childView.measuredWidth, childView.measuredHeight)
            // The drawing cache supplies the row's pixels. It can be null, which is why the list
            // holds nullable bitmaps and why such rows are skipped when drawing.
            childView.isDrawingCacheEnabled = true
            childView.buildDrawingCache()
            bitmaps.add(childView.drawingCache)
            allItemsHeight += childView.measuredHeight
        }

        // The width comes from the list's measuredWidth while rows were measured with its width.
        // With zero items allItemsHeight stays 0, and Bitmap.createBitmap rejects a zero height.
        var bigBitmap = Bitmap.createBitmap(
            listView.measuredWidth, allItemsHeight,
            Bitmap.Config.ARGB_8888
        )
        val bigCanvas = Canvas(bigBitmap)
        val paint = Paint()
        var iHeight = 0f

        // Each row bitmap is drawn below the previous one and then recycled, so none of the
        // collected bitmaps may be used after this loop.
        for (bmp in bitmaps) {
            bmp?.let {
                bigCanvas.drawBitmap(it, 0f, iHeight, paint)
                iHeight += it.height
                it.recycle()
            }
        }

        // very tall images are scaled down to a fixed size
        if (bigBitmap.height / bigBitmap.width > 2) {
            // Integer division means scaling only starts at a height-to-width ratio of 3. A 1000
            // px wide image that is 2999 px tall gives 2 and is kept, while one 3000 px tall gives
            // 3 and is resized to exactly 1080 by 1920, whatever its original proportions.
            bigBitmap = Bitmap.createScaledBitmap(bigBitmap, 1080, 1920, true)
        }
        return bigBitmap
    }

    /**
     * Shows the alert_popup layout as a cancelable dialog, fills in title and message, and routes
     * the cancel and action views to the negative and positive callbacks. The dialog is already
     * visible when this returns, and nothing here dismisses it.
     */
    fun showAlertPopup(activity: Activity, title: String, message: String, alert: AlertPopup) {
        val dialog = showCustomPopup(activity, R.layout.alert_popup, true)

        val titleView = dialog.findViewById<TextView>(R.id.title)
        // The message view id comes from the com.chibde R class, imported as ChibdeR, while the
        // other three ids come from the app's own R. The layout must contain all four ids, or
        // findViewById returns null and the assignments below fail.
        val textView = dialog.findViewById<TextView>(ChibdeR.id.text)
        val cancelView = dialog.findViewById<TextView>(R.id.cancel)
        val actionView = dialog.findViewById<TextView>(R.id.action)
        titleView.text = title
        textView.text = message
        cancelView.setOnClickListener { alert.negative(dialog) }
        actionView.setOnClickListener { alert.positive(dialog) }
    }

    /**
     * Returns true only when there is an active network and it is connected. activeNetworkInfo is
     * null when there is no default network, which gives false.
     */
    fun isInternetOn(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * Joins the remote base, the reciter folder and the zero-padded file name; for folder "r" and
     * surah 2 the result ends in "r/002.mp3".
     */
    fun getAudioUrl(reciterFolder: String, surahNo: Int): String {
        return Constants.audioBase + reciterFolder + "/" + getSurahDownloadName(surahNo)
    }

    /**
     * Looks for the same file name that getAudioUrl points to, inside the reciter's local folder.
     * Calling it creates the folders if they are missing.
     */
    fun checkFileExists(reciterFolder: String, surahNo: Int): Boolean {
        val parent = getParentDir(reciterFolder)
        val file = File(parent, getSurahDownloadName(surahNo))
        return file.exists()
    }

    /**
     * Returns the absolute local path where a surah's audio for this reciter is expected, whether
     * or not the file exists yet.
     */
    fun getFilePath(reciterFolder: String, surahNo: Int): String {
        val parent = getParentDir(reciterFolder)
        val file = File(parent, getSurahDownloadName(surahNo))
        return file.absolutePath
    }

    /**
     * Pads the surah number to three digits, so 7 gives "007.mp3" and 114 gives "114.mp3".
     * String.format uses the default locale, which may produce Arabic-Indic digits, so
     * getEnglishString restores Western digits before the name is used for files or URLs.
     */
    fun getSurahDownloadName(surahNo: Int): String {
        return getEnglishString(String.format("%03d", surahNo) + ".mp3")
    }

    /**
     * Returns the reciter's folder under Constants.filesDirName on external storage. The app
     * folder is created first and then the reciter subfolder, because File.mkdir creates only the
     * last path segment and would fail if the parent were missing.
     */
    fun getParentDir(reciterFolder: String): File {
        val mediaStorage = File(Environment.getExternalStorageDirectory().toString(), Constants.filesDirName)
        if (!mediaStorage.exists()) {
            // Create the storage directory
            mediaStorage.mkdir()
        }

        val retFolder = File(mediaStorage, reciterFolder)
        // Check if sub dir exists
        if (!retFolder.exists()) {
            // Create the sub directory
            retFolder.mkdir()
        }
        return retFolder
    }

    /**
     * Builds an absolute path for an azan file name inside the azan subfolder, creating that
     * folder on the way.
     */
    fun getFilePathAzan(fileName: String): String {
        val parent = getParentDirAzan()
        val file = File(parent, fileName)
        return file.absolutePath
    }

    /**
     * Same two-step folder creation as getParentDir, with the subfolder fixed to "azan".
     */
    private fun getParentDirAzan(): File {
        val mediaStorage = File(Environment.getExternalStorageDirectory().toString(), Constants.filesDirName)
        if (!mediaStorage.exists()) {
            // Create the storage directory
            mediaStorage.mkdir()
        }

        val retFolder = File(mediaStorage, "azan")
        // Check if sub dir exists
        if (!retFolder.exists()) {
            // Create the sub directory
            retFolder.mkdir()
        }
        return retFolder
    }

    /**
     * Resolves the location of a database file of that name in the app's database directory and
     * creates that directory if needed. This lets a file be written to the returned path before
     * any database helper has opened it.
     */
    fun getFilePathSunnahDb(context: Context, fileName: String): String {
        val data = context.getDatabasePath(fileName).path;

        val files = File(data)
        if (!files.parentFile.exists()) {
            files.parentFile.mkdirs()
        }

        val file = context.getDatabasePath(fileName)
        return file.absolutePath
    }

    /**
     * Same behavior as getFilePathSunnahDb, used for tafsir database file names.
     */
    fun getFilePathTafsirDb(context: Context, fileName: String): String {
        val data = context.getDatabasePath(fileName).path;

        val files = File(data)
        if (!files.parentFile.exists()) {
            files.parentFile.mkdirs()
        }

        val file = context.getDatabasePath(fileName)
        return file.absolutePath
    }

    /**
     * Returns free external storage in gibibytes: available blocks times block size, divided by
     * 1024 cubed. For example, 1,048,576 blocks of 4096 bytes give 4.0.
     */
    fun getFreeSpace(): Double {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val bytesAvailable = stat.availableBlocks.toDouble() * stat.blockSize.toDouble()
        return bytesAvailable / (1024.0 * 1024.0 * 1024.0)
    }

    /**
     * Formats with two decimals in the default locale, so 3.14159 gives "3.14"; the decimal
     * separator and digits follow that locale and may not be Western.
     */
    fun roundDouble(num: Double) : String {
        return String.format(Locale.getDefault(), "%.2f", num)
    }

    /**
     * Deletes the direct children of the folder but keeps the folder itself. File.delete does not
     * remove a non-empty subdirectory, so nested folders with content remain. Nothing happens if
     * the path is not a directory.
     */
    fun deleteDirectoryWithFiles(folderPath: String) {
        val myDir = File(folderPath)
        if (myDir.isDirectory) {
            val children = myDir.list()
            for (child in children) {
                val file = File(myDir, child)
                file.delete()
            }
        }
    }

    /**
     * Maps an alarm request code to its stored volume. The plain prayer codes read the azan
     * volumes, the REQ_BEFORE codes read the alert volumes, and the REQ_AFTER codes read the
     * second alert volumes.
     */
    fun getVolume(context: Context, code: Int): Int {
        when (code) {
            Constants.REQ_FAJR -> return SettingsStore.getFajrAzanVol(context)
            Constants.REQ_SUNRISE -> return SettingsStore.getShrouqAzanVol(context)
            Constants.REQ_DHUR -> return SettingsStore.getDhurAzanVol(context)
            Constants.REQ_ASR -> return SettingsStore.getAsrAzanVol(context)
            Constants.REQ_MAGRIB -> return SettingsStore.getMagribAzanVol(context)
            Constants.REQ_ISHA -> return SettingsStore.getIshaAzanVol(context)
            Constants.REQ_BEFORE_FAJR -> return SettingsStore.getFajrAlertVol(context)
            Constants.REQ_BEFORE_SUNRISE -> return SettingsStore.getShrouqAlertVol(context)
            Constants.REQ_BEFORE_DHUR -> return SettingsStore.getDhurAlertVol(context)
            Constants.REQ_BEFORE_ASR -> return SettingsStore.getAsrAlertVol(context)
            Constants.REQ_BEFORE_MAGRIB -> return SettingsStore.getMagribAlertVol(context)
            Constants.REQ_BEFORE_ISHA -> return SettingsStore.getIshaAlertVol(context)
            Constants.REQ_AFTER_FAJR -> return SettingsStore.getFajrAlert2Vol(context)
            Constants.REQ_AFTER_SUNRISE -> return SettingsStore.getShrouqAlert2Vol(context)
            Constants.REQ_AFTER_DHUR -> return SettingsStore.getDhurAlert2Vol(context)
            Constants.REQ_AFTER_ASR -> return SettingsStore.getAsrAlert2Vol(context)
            Constants.REQ_AFTER_MAGRIB -> return SettingsStore.getMagribAlert2Vol(context)
            Constants.REQ_AFTER_ISHA -> return SettingsStore.getIshaAlert2Vol(context)
        }
        // Reached only when no branch matched, because every matching branch returns; any unknown
        // code therefore yields 0.
        return 0
    }

    /**
     * Returns three fixed hexadecimal fragments; clx is their only reader here.
     */
    fun colorix() : Array<String> {
        return arrayOf("6D616C", "73696B", "6F6F62");
    }

    /**
     * Concatenates the fragments from colorix and reads the result two hex digits at a time. Each
     * pair becomes one character whose code is the first digit times 16 plus the second, so a pair
     * such as "41" would give code 65. An odd trailing digit is ignored, because the loop stops
     * before the last index.
     */
    fun clx() : String {
        var clx = ""
        for (c in colorix()) {
            clx += c
        }
        var str = StringBuilder()
        var p = 0
        while (p < clx.toCharArray().size - 1) {
            val fp = Character.digit(clx.toCharArray()[p], 16)
            val sp = Character.digit(clx.toCharArray()[p + 1], 16)
            val q = fp * 16 + sp
            str.append(q.toChar())
            p += 2
        }

        return str.toString()


    }

    /**
     * Creates a titleless dialog with the given layout and cancelability, then shows it at once,
     * so callers look up views on a dialog that is already visible. requestWindowFeature must come
     * before setContentView, which Android enforces by throwing.
     */
    fun showCustomPopup(ctx: Context, layout: Int, cancelAble: Boolean): Dialog {
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelAble)
        dialog.setContentView(layout)
        dialog.show()
        return dialog

    }

    /**
     * Treats a string as English when it contains any lower-case Latin vowel. "sky" and "HELLO"
     * return false, and so does Arabic text, since it contains none of these letters.
     */
    fun isEnglish(str: String): Boolean {
        return str.contains("a") || str.contains("e") || str.contains("i") || str.contains("o") || str.contains("u")
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. When nothing has focus
     * there is no token, and the call is skipped.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        if (view != null) {
            (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                view.windowToken,
                0
            )
        }
    }

    /**
     * Appends the database file name that HadithDb.getDbName returns for the collection id to the
     * remote base.
     */
    fun getSunnahDbUrl(id_col: String): String {
        return Constants.sunnahDbUrl + HadithDb.getDbName(id_col)
    }

    /**
     * Same construction for tafsir, using TafsirDb.getDbName.
     */
    fun getTafsirDbUrl(id: String): String {
        return Constants.tafsirDbUrl + TafsirDb.getDbName(id)
    }

    /**
     * Resolves a font choice stored as a string index: "0" yields the system default, and any
     * other number loads Constants.fonts at that index from assets. A non-numeric value, an
     * out-of-range index or a missing asset falls back to the last font in the list. If that also
     * fails, the default typeface is returned, so these failures never reach the caller.
     */
    fun getFontStyle(mContext: Context, fontNo: String) : Typeface {
        // An empty string is treated as "0", so an unset value yields the default typeface rather
        // than a parse error.
        val finalFontNo = if (fontNo.isEmpty()) "0" else fontNo
        return try {
            if (finalFontNo.toInt() == 0) {
                Typeface.DEFAULT
            } else {
                Typeface.createFromAsset(mContext.resources.assets, Constants.fonts[finalFontNo.toInt()])
            }
        } catch (e: Exception) {
            LogUtil.loge("error: " + e.message)
            try {
                Typeface.createFromAsset(mContext.resources.assets, Constants.fonts[Constants.fonts.size - 1])
            } catch (e: Exception) {
                LogUtil.loge("error: " + e.message)
                Typeface.DEFAULT
            }
        }

    }

    /**
     * Same resolution as getFontStyle but indexed into Constants.fontsTafsir, so the same number
     * can select a different font.
     */
    fun getFontStyleTafsir(mContext: Context, fontNo: String) : Typeface {
        val finalFontNo = if (fontNo.isEmpty()) "0" else fontNo
        return try {
            if (finalFontNo.toInt() == 0) {
                Typeface.DEFAULT
            } else {
                Typeface.createFromAsset(mContext.resources.assets, Constants.fontsTafsir[finalFontNo.toInt()])
            }
        } catch (e: Exception) {
            LogUtil.loge("error: " + e.message)
            try {
                Typeface.createFromAsset(mContext.resources.assets, Constants.fontsTafsir[Constants.fontsTafsir.size - 1])
            } catch (e: Exception) {
                LogUtil.loge("error: " + e.message)
                Typeface.DEFAULT
            }
        }

    }

    /**
     * Loads a font by asset path and returns the default typeface instead of throwing when the
     * asset cannot be loaded.
     */
    fun getFontStyleByName(mContext: Context, fontPath: String) : Typeface {
        return try {
            Typeface.createFromAsset(mContext.resources.assets, fontPath)
        } catch (e: Exception) {
            LogUtil.loge("error: " + e.message)
            Typeface.DEFAULT
        }

    }

    /**
     * Mirrors the view horizontally by setting rotationY to 180, but only on API 21 and 22 and
     * only when the app language is right-to-left. In every other case, including a null view,
     * rotation is left alone. Calling it twice does not flip the view back, since the value is set
     * rather than toggled.
     */
    fun rotateSpinner(view: View?) {
        if (view != null) {
            LogUtil.loge("old rotation: " + view.rotationY)
            if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                val context = view.context
                if (isRTL(context)) {
                    LogUtil.loge("rotate")
                    view.rotationY = 180f
                }
            }
        }

    }

    /**
     * Returns the app's versionCode as text, or "0" when the package manager cannot find the
     * package.
     */
    fun getVersionCode(context: Context) : String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionCode
            version.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0"
        }

    }

    /**
     * Resolves a theme attribute through the context's theme, following references, and returns
     * the raw data field, which for color attributes is the packed ARGB value. The result depends
     * on the theme the context carries, so different contexts can give different colors.
     */
    fun getColorFromAttr(context: Context, attr: Int): Int {
        val typedValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    /**
     * Rounded rectangle with 10 dp corners, filled with the theme's viewBackgroundColor.
     */
    fun getHomeBlockDrawable(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(10f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
            .build()
    }

    /**
     * Radial gradient from colorPrimary to colorPrimaryDark. gradientRadius is 70 in raw pixels,
     * not dp, while the 20 dp corner radius is scaled by density. The orientation only applies to
     * linear gradients, so the radial type overrides it.
     */
    fun getHomeButtonRound(context: Context) : Drawable {
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(getColorFromAttr(context, R.attr.colorPrimary), getColorFromAttr(context, R.attr.colorPrimaryDark)))
        gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
        gradientDrawable.gradientRadius = 70f
        gradientDrawable.cornerRadius = convertDpToPixel(20f, context)
        return gradientDrawable
    }

    /**
     * getAudioButtonRound uses colorPrimaryDark and getAudioButtonRoundSel uses colorPrimary; both
     * have 25 dp corners and are otherwise identical.
     */
    fun getAudioButtonRound(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(25f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
            .build()
    }

    fun getAudioButtonRoundSel(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(25f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorPrimary))
            .build()
    }

    /**
     * Only the top corners are rounded, 10 dp each, and the bottom corners are square.
     */
    fun getAudioPlayBlock(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(10f, context).toInt())
            .topRightRadius(convertDpToPixel(10f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
            .build()
    }

    /**
     * A 20 dp corner radius gives a full circle on a 40 dp square view; larger views show rounded
     * corners instead.
     */
    fun getCircularButton(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(20f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * getFillDot and getEmptyDot share a 5 dp radius and differ only in fill, colorPrimaryDark
     * versus colorPrimaryLight, so a 10 dp square view renders as a round dot in either color.
     */
    fun getFillDot(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
            .build()
    }

    fun getEmptyDot(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorPrimaryLight))
            .build()
    }

    /**
     * 25 dp corners make a circle on a 50 dp square view, filled with colorAccent.
     */
    fun getFillCircle(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(25f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * A 1 dp colorAccent stroke with 15 dp corners and no solid color set.
     */
    fun getRadioButtonBorder(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(15f, context).toInt())
                .strokeWidth(convertDpToPixel(1f, context).toInt())
                .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
                .build()
    }

    /**
     * Solid colorAccent shape with 6 dp corners, which is a circle on a 12 dp square view.
     */
    fun getRadioButtonCircle(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(6f, context).toInt())
                .solidColor(getColorFromAttr(context, R.attr.colorAccent))
                .build()
    }

    /**
     * Loads the round_progress layer list and recolors it: the background layer gets
     * progressLightColor, and the shape inside the progress ScaleDrawable gets progressDarkColor.
     * The resource must contain layers with android:id/background and android:id/progress of
     * exactly these types, or the casts throw.
     */
    fun getRoundProgress(context: Context) : LayerDrawable {
        val drawable = context.resources.getDrawable(R.drawable.round_progress) as LayerDrawable
        val background = drawable.findDrawableByLayerId(android.R.id.background) as GradientDrawable
        background.setColor(getColorFromAttr(context, R.attr.progressLightColor))
        val progress = drawable.findDrawableByLayerId(android.R.id.progress) as ScaleDrawable
        val progressShape = progress.drawable as GradientDrawable
        progressShape.setColor(getColorFromAttr(context, R.attr.progressDarkColor))
        return drawable
    }

    /**
     * Horizontal linear gradient from colorPrimary to colorPrimaryDark with 10 dp corners;
     * getPageNoBackground returns this same shape.
     */
    fun getGradientButton(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(10f, context).toInt())
            .gradient()
            .linearGradient()
            .angle(0)
            .startColor(getColorFromAttr(context, R.attr.colorPrimary))
            .endColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
            .build()
    }

    /**
     * Same gradient as getGradientButton, but with square corners.
     */
    fun getDrawer(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .gradient()
            .linearGradient()
            .angle(0)
            .startColor(getColorFromAttr(context, R.attr.colorPrimary))
            .endColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
            .build()
    }

    /**
     * Shape with 15 dp corners and a 1 dp myTintColor stroke; getIconColorCircle is identical
     * except that its stroke uses colorAccent.
     */
    fun getTintCircle(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(15f, context).toInt())
                .solidColor(Color.TRANSPARENT)
                .strokeWidth(convertDpToPixel(1f, context).toInt())
                .strokeColor(getColorFromAttr(context, R.attr.myTintColor))
                .build()
    }

    fun getIconColorCircle(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(15f, context).toInt())
                .solidColor(Color.TRANSPARENT)
                .strokeWidth(convertDpToPixel(1f, context).toInt())
                .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
                .build()
    }



    /**
     * Applies the thumb and track style for the switch's current state once, then installs a
     * listener that restyles it on every change, so the look keeps following the checked state.
     * This replaces any listener already set on the switch.
     */
    fun setSwitchStyleWithListener(context: Context, mSwitch: SwitchCompat) {
        if (mSwitch.isChecked) {
            mSwitch.thumbDrawable = getThumbActive(context)
            // The track keeps its own drawable but is tinted with SRC_IN, so its shape stays and
            // only its color becomes thumbActiveTrack or thumbNormalTrack.
            mSwitch.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbActiveTrack), PorterDuff.Mode.SRC_IN)
        } else {
            mSwitch.thumbDrawable = getThumbInactive(context)
            mSwitch.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbNormalTrack), PorterDuff.Mode.SRC_IN)
        }
        // The listener ignores its arguments and reads mSwitch.isChecked again, which already
        // holds the new state when the listener runs.
        mSwitch.setOnCheckedChangeListener { _, _ -> setSwitchStyle(context, mSwitch) }
    }

    /**
     * Same styling as setSwitchStyleWithListener without installing a listener; the listener
     * installed there calls this method.
     */
    fun setSwitchStyle(context: Context, mSwitch: SwitchCompat) {
        if (mSwitch.isChecked) {
            mSwitch.thumbDrawable = getThumbActive(context)
            mSwitch.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbActiveTrack), PorterDuff.Mode.SRC_IN)
        } else {
            mSwitch.thumbDrawable = getThumbInactive(context)
            mSwitch.trackDrawable.setColorFilter(context.resources.getColor(R.color.thumbNormalTrack), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Two layers. The first is a transparent 30 dp square that only gives the drawable its size.
     * The second is a colorAccent shape with 15 dp corners drawn over it, so the thumb appears as
     * a 30 dp circle. getThumb builds the same drawable.
     */
    fun getThumbActive(context: Context) : LayerDrawable {
        val drawables = arrayOf(
                DrawableBuilder()
                    .width(convertDpToPixel(30f, context).toInt())
                    .height(convertDpToPixel(30f, context).toInt())
                        .solidColor(Color.TRANSPARENT)
                        .build(),
                DrawableBuilder()
                        .rectangle()
                        .cornerRadius(convertDpToPixel(15f, context).toInt())
                        .solidColor(getColorFromAttr(context, R.attr.colorAccent))
                        .build())
        return LayerDrawable(drawables)
    }

    /**
     * Same 30 dp circular thumb as getThumbActive, filled with the fixed thumbNormal color
     * resource instead of the theme accent.
     */
    fun getThumbInactive(context: Context) : LayerDrawable {
        val drawables = arrayOf(
                DrawableBuilder()
                        .width(convertDpToPixel(30f, context).toInt())
                        .height(convertDpToPixel(30f, context).toInt())
                        .solidColor(Color.TRANSPARENT)
                        .build(),
                DrawableBuilder()
                        .rectangle()
                        .cornerRadius(convertDpToPixel(15f, context).toInt())
                        .solidColor(context.resources.getColor(R.color.thumbNormal))
                        .build())
        return LayerDrawable(drawables)
    }

    fun getThumb(context: Context) : LayerDrawable {
        val drawables = arrayOf(
                DrawableBuilder()
                        .width(convertDpToPixel(30f, context).toInt())
                        .height(convertDpToPixel(30f, context).toInt())
                        .solidColor(Color.TRANSPARENT)
                        .build(),
                DrawableBuilder()
                        .rectangle()
                        .cornerRadius(convertDpToPixel(15f, context).toInt())
                        .solidColor(getColorFromAttr(context, R.attr.colorAccent))
                        .build())
        return LayerDrawable(drawables)
    }

    /**
     * colorAccent shape with 15 dp corners.
     */
    fun getThumbTrack(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(15f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * Vertical gradient at 270 degrees from colorPrimaryLight to colorPrimary. getZekrRead uses
     * the same shape one step darker, from colorPrimary to colorPrimaryDark.
     */
    fun getZekr(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(10f, context).toInt())
                .gradient()
                .linearGradient()
                .angle(270)
                .startColor(getColorFromAttr(context, R.attr.colorPrimaryLight))
                .endColor(getColorFromAttr(context, R.attr.colorPrimary))
                .build()
    }

    fun getZekrRead(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(10f, context).toInt())
                .gradient()
                .linearGradient()
                .angle(270)
                .startColor(getColorFromAttr(context, R.attr.colorPrimary))
                .endColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
                .build()
    }

    /**
     * Square-cornered fill in viewBackgroundColor. getPopupWhite is the same shape in the fixed
     * white color resource, so it does not follow the theme.
     */
    fun getPopup(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
                .build()
    }

    fun getPopupWhite(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(context.resources.getColor(R.color.white))
                .build()
    }

    /**
     * 1 dp outline with 5 dp corners, white here and spinnerBackground in getGrayFieldRoundEmpty.
     * setTintSpinner and setGraySpinner choose between the two.
     */
    fun getTintFieldRoundEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor((context.resources.getColor(R.color.white)))
            .build()
    }

    fun getGrayFieldRoundEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor((context.resources.getColor(R.color.spinnerBackground)))
            .build()
    }

    /**
     * Horizontal gradient from colorPrimary to colorPrimaryDark, with smaller 5 dp corners than
     * getGradientButton.
     */
    fun getHadithCollection(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(5f, context).toInt())
                .gradient()
                .linearGradient()
                .angle(0)
                .startColor(getColorFromAttr(context, R.attr.colorPrimary))
                .endColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
                .build()
    }

    /**
     * getPrimaryTopRound and getWhiteBlockBottomRound round opposite edges: the top in
     * colorPrimary, the bottom in viewBackgroundColor. Stacking the first directly above the
     * second forms one block with all four corners rounded at 10 dp.
     */
    fun getPrimaryTopRound(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .topLeftRadius(convertDpToPixel(10f, context).toInt())
                .topRightRadius(convertDpToPixel(10f, context).toInt())
                .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
                .bottomRightRadius(convertDpToPixel(0f, context).toInt())
                .solidColor(getColorFromAttr(context, R.attr.colorPrimary))
                .build()
    }

    fun getWhiteBlockBottomRound(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .topLeftRadius(convertDpToPixel(0f, context).toInt())
                .topRightRadius(convertDpToPixel(0f, context).toInt())
                .bottomLeftRadius(convertDpToPixel(10f, context).toInt())
                .bottomRightRadius(convertDpToPixel(10f, context).toInt())
                .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
                .build()
    }

    fun getPageNoBackground(context: Context) : Drawable {
        return getGradientButton(context)
    }

    fun getRoundPrimaryLight(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(convertDpToPixel(5f, context).toInt())
                .solidColor(getColorFromAttr(context, R.attr.colorPrimaryLight))
                .build()
    }

    /**
     * 1 dp colorPrimaryLight border with square corners around a viewBackgroundColor fill.
     */
    fun getDialogBorder(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.colorPrimaryLight))
            .build()
    }

    /**
     * Filled with colorPrimaryLight and given 3 dp corners; getFieldRoundDark shares the corners
     * and adds a 1 dp colorPrimaryDark outline.
     */
    fun getFieldRoundLight(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(3f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorPrimaryLight))
            .build()
    }

    fun getFieldRoundDark(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(3f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor((getColorFromAttr(context, R.attr.colorPrimaryDark)))
            .build()
    }

    fun getRoundButton(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * The left, center and right pieces fit together in a row: the left rounds only its left
     * corners by 5 dp, the center rounds none, and the right rounds only its right corners. Each
     * has a Fill variant in solid colorAccent and an Empty variant with a 1 dp colorAccent
     * outline.
     */
    fun getLeftButtonFill(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(5f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(5f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    fun getLeftButtonEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(5f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(5f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    fun getCenterButtonFill(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor((getColorFromAttr(context, R.attr.colorAccent)))
            .build()
    }

    fun getCenterButtonEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    fun getRightButtonFill(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(5f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    fun getRightButtonEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(5f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * Tint versions of the left and right pieces, using myTintColor in place of colorAccent for
     * both the fill and the outline.
     */
    fun getLeftButtonTintFill(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(5f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(5f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.myTintColor))
            .build()
    }

    fun getLeftButtonTintEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(5f, context).toInt())
            .bottomRightRadius(convertDpToPixel(0f, context).toInt())
            .topLeftRadius(convertDpToPixel(5f, context).toInt())
            .topRightRadius(convertDpToPixel(0f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.myTintColor))
            .build()
    }

    fun getRightButtonTintFill(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(5f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(getColorFromAttr(context, R.attr.myTintColor))
            .build()
    }

    fun getRightButtonTintEmpty(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .bottomLeftRadius(convertDpToPixel(0f, context).toInt())
            .bottomRightRadius(convertDpToPixel(5f, context).toInt())
            .topLeftRadius(convertDpToPixel(0f, context).toInt())
            .topRightRadius(convertDpToPixel(5f, context).toInt())
            .solidColor(Color.TRANSPARENT)
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.myTintColor))
            .build()
    }

    /**
     * Linear gradient from colorPrimary to colorPrimaryDark; no angle is set here, so the
     * builder's default direction applies.
     */
    fun getTopMenu(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .gradient()
                .linearGradient()
                .startColor(getColorFromAttr(context, R.attr.colorPrimary))
                .endColor(getColorFromAttr(context, R.attr.colorPrimaryDark))
                .build()
    }

    /**
     * 1 dp colorAccent outline with 5 dp corners and no solid color set.
     */
    fun getEmptyButtonRound(context: Context) : Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(convertDpToPixel(5f, context).toInt())
            .strokeWidth(convertDpToPixel(1f, context).toInt())
            .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
            .build()
    }

    /**
     * Plain fills with no corners or stroke: colorPrimary here and viewBackgroundColor in
     * getViewBackground.
     */
    fun getPrimaryBackground(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(getColorFromAttr(context, R.attr.colorPrimary))
                .build()
    }

    fun getViewBackground(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
                .build()
    }

    /**
     * A 3 dp colorAccent border around a colorPrimary fill; getViewAccentBorder uses
     * viewBackgroundColor as the fill instead.
     */
    fun getPrimaryAccentBorder(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(getColorFromAttr(context, R.attr.colorPrimary))
                .strokeWidth(convertDpToPixel(3f, context).toInt())
                .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
                .build()
    }

    fun getViewAccentBorder(context: Context) : Drawable {
        return DrawableBuilder()
                .rectangle()
                .solidColor(getColorFromAttr(context, R.attr.viewBackgroundColor))
                .strokeWidth(convertDpToPixel(3f, context).toInt())
                .strokeColor(getColorFromAttr(context, R.attr.colorAccent))
                .build()
    }

    /**
     * This setter and those below each resolve one theme attribute through getColorFromAttr and
     * apply it as an image color filter or a text color, so the result follows the context's
     * theme.
     */
    fun setTintColor(context: Context, imageView: ImageView) {
        imageView.setColorFilter(getColorFromAttr(context, R.attr.myTintColor))
    }

    fun setTintTextColor(context: Context, textView: TextView) {
        textView.setTextColor(getColorFromAttr(context, R.attr.myTintColor))
    }

    fun setPrimaryTextColor(context: Context, textView: TextView) {
        textView.setTextColor(getColorFromAttr(context, R.attr.primaryTextColor))
    }

    fun setIconColor(context: Context, imageView: ImageView) {
        imageView.setColorFilter(getColorFromAttr(context, R.attr.myIconColor))
    }

    fun setFloatingButtonIconColor(context: Context, imageView: ImageView) {
        imageView.setColorFilter(getColorFromAttr(context, R.attr.floatingButtonIconColor))
    }

    /**
     * Picks the spinner look by comparing the theme's myTintColor with the white color resource.
     * When they are equal, it applies the tint layouts, the themed popup background, a white
     * outline on parent and a white tint on the spinner background. Otherwise it applies the gray
     * layouts, a white popup, a gray outline and a gray tint.
     */
    fun setTintSpinner(context: Context, arr: Array<String>, spinner: Spinner, parent: ViewGroup) {
        LogUtil.loge("tintColor: " + getColorFromAttr(context, R.attr.myTintColor))
        LogUtil.loge("whiteColor: " + context.resources.getColor(R.color.white))
        // The comparison is on packed ARGB values, so a tint that is only close to white selects
        // the gray style.
        if (getColorFromAttr(context, R.attr.myTintColor) == context.resources.getColor(R.color.white)) {
            val adapter = ArrayAdapter(context, R.layout.tint_spinner, arr)
            adapter.setDropDownViewResource(R.layout.tint_spinner_item)
            spinner.adapter = adapter
            spinner.setPopupBackgroundDrawable(Utils.getPopup(context))
            parent.background = getTintFieldRoundEmpty(context)
            Utils.setSpinnerTint(context, spinner)
        } else {
            val adapter = ArrayAdapter(context, R.layout.gray_spinner, arr)
            adapter.setDropDownViewResource(R.layout.gray_spinner_item)
            spinner.adapter = adapter
            spinner.setPopupBackgroundDrawable(Utils.getPopupWhite(context))
            parent.background = getGrayFieldRoundEmpty(context)
            Utils.setGraySpinnerTint(context, spinner)
        }
    }

    /**
     * Applies the same two styles as setTintSpinner, but chooses between them with isDarkTheme
     * instead of the tint color.
     */
    fun setGraySpinner(context: Context, arr: Array<String>, spinner: Spinner, parent: ViewGroup) {
        if (isDarkTheme(context)) {
            val adapter = ArrayAdapter(context, R.layout.tint_spinner, arr)
            adapter.setDropDownViewResource(R.layout.tint_spinner_item)
            spinner.adapter = adapter
            spinner.setPopupBackgroundDrawable(getPopup(context))
            parent.background = getTintFieldRoundEmpty(context)
            setSpinnerTint(context, spinner)
        } else {
            val adapter = ArrayAdapter(context, R.layout.gray_spinner, arr)
            adapter.setDropDownViewResource(R.layout.gray_spinner_item)
            spinner.adapter = adapter
            spinner.setPopupBackgroundDrawable(getPopupWhite(context))
            parent.background = getGrayFieldRoundEmpty(context)
            setGraySpinnerTint(context, spinner)
        }
    }

    /**
     * Multiplies the theme's progressDarkColor into the existing progress drawable, so its shape
     * stays and its colors are darkened toward that color.
     */
    fun setSeekbarProgressDrawable(context: Context, seekbar: SeekBar) {
        seekbar.progressDrawable.colorFilter = PorterDuffColorFilter(Utils.getColorFromAttr(context,
                R.attr.progressDarkColor), PorterDuff.Mode.MULTIPLY)
    }

    fun setFillButtonTextColor(context: Context, button: Button) {
        button.setTextColor(Utils.getColorFromAttr(context, R.attr.buttonTextColor))
    }

    fun setEmptyButtonTextColor(context: Context, button: Button) {
        button.setTextColor(Utils.getColorFromAttr(context, R.attr.colorAccent))
    }

    fun setFillButtonTintTextColor(context: Context, button: Button) {
        button.setTextColor(Utils.getColorFromAttr(context, R.attr.colorPrimary))
    }

    fun setEmptyButtonTintTextColor(context: Context, button: Button) {
        button.setTextColor(Utils.getColorFromAttr(context, R.attr.myTintColor))
    }

    fun setDarkFieldTextColor(context: Context, input: EditText) {
        input.setTextColor(Utils.getColorFromAttr(context, R.attr.colorAccent))
    }

    fun setInactiveTintColor(context: Context, imageView: ImageView) {
        imageView.setColorFilter(Utils.getColorFromAttr(context, R.attr.colorPrimaryLight))
    }

    /**
     * Returns the shared Constants.locales array itself, not a copy, so callers must not modify
     * it.
     */
    fun getLanguages(): Array<String> {
        return Constants.locales
    }

    /**
     * True when the language stored in SettingsStore is listed in Constants.rtlLocales. It reads
     * the app setting, not the device locale.
     */
    fun isRTL(context: Context): Boolean {
        return Constants.rtlLocales.contains(SettingsStore.getLanguage(context))
    }

    /**
     * Copies the spinner's current background through its constant state, tints the copy white
     * with SRC_ATOP and installs it, so the filter goes onto a new instance rather than the one
     * already on the spinner. The background must have a constant state, or the non-null assertion
     * throws.
     */
    fun setSpinnerTint(context: Context, spinner: Spinner) {
        val constantState = spinner.background.constantState
        val drawable = constantState!!.newDrawable()
        drawable.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        // The background setter exists from API 16; older versions use setBackgroundDrawable,
        // which has the same effect.
        if (Build.VERSION.SDK_INT >= 16) {
            spinner.background = drawable
        } else {
            spinner.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Same as setSpinnerTint, but tinted with the spinnerBackground color.
     */
    fun setGraySpinnerTint(context: Context, spinner: Spinner) {
        val constantState = spinner.background.constantState
        val drawable = constantState!!.newDrawable()
        drawable.setColorFilter(context.resources.getColor(R.color.spinnerBackground), PorterDuff.Mode.SRC_ATOP)
        if (Build.VERSION.SDK_INT >= 16) {
            spinner.background = drawable
        } else {
            spinner.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Dark when night mode is on in settings, or when the selected theme is the last entry of
     * Constants.themes, which getDarkThemePosition treats as the dark theme.
     */
    fun isDarkTheme(context: Context): Boolean {
        if (SettingsStore.isNightMode(context)) {
            return true
        }
        if (SettingsStore.getSelectedThemePosition(context) == getDarkThemePosition()) {
            return true
        }
        return false
    }

    /**
     * Converts the stored theme position into a style from Constants.themeStyles, so themeStyles
     * needs an entry for every selectable position.
     */
    fun getSelectedTheme(context: Context): Int {
        val themePosition = SettingsStore.getSelectedThemePosition(context)
        return Constants.themeStyles[themePosition]
    }

    fun getThemes(): Array<Int> {
        return Constants.themes
    }

    /**
     * Always the last index of the theme list; with five themes it is 4, so the dark theme must
     * stay at the end when themes are added.
     */
    fun getDarkThemePosition(): Int {
        return getThemes().size - 1
    }

    /**
     * Computes the physical screen diagonal in inches and treats 7 inches or more as a tablet. For
     * example, 1080 by 1920 px at 420 dpi on both axes gives about 2.57 by 4.57 inches, a diagonal
     * near 5.2, so the device is not a tablet.
     */
    fun isTablet(context: Context): Boolean {

        try { // Compute screen size
            val dm = context.resources.displayMetrics
            // Dividing pixels by the reported dpi on each axis gives the physical width and height
            // in inches.
            val screenWidth = dm.widthPixels / dm.xdpi
            val screenHeight = dm.heightPixels / dm.ydpi
            val size = Math.sqrt(
                Math.pow(screenWidth.toDouble(), 2.0) +
                        Math.pow(screenHeight.toDouble(), 2.0))// Tablet devices have a screen size of at least 7 inches

            LogUtil.loge("screenSize: $size inches")

            return size >= 7

        } catch (e: Throwable) {
            // Any exception thrown during the computation is logged, and the method then returns
            // false.
            LogUtil.loge("Failed to compute screen size" + e.toString())
        }

        return false
    }

    /**
     * Sets the portrait or landscape border image, then padding in dp chosen by orientation and
     * isTablet. Portrait phone gets 20 horizontal and 30 vertical, portrait tablet 40 and 30,
     * landscape phone 30 and 20, and landscape tablet 50 and 20. The background is set before the
     * padding because setting a background with its own padding can replace the view's padding.
     */
    fun setFramePaddings(context: Context, main: ViewGroup) {
        //check orientation
        val orientation = context.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isTablet(context)) {
                main.setBackgroundResource(R.drawable.quranborder)
                main.setPadding(Utils.convertDpToPixel(20f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt(), Utils.convertDpToPixel(20f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt())
            } else {
                main.setBackgroundResource(R.drawable.quranborder)
                main.setPadding(Utils.convertDpToPixel(40f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt(), Utils.convertDpToPixel(40f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt())
            }
        } else {
            if (!isTablet(context)) {
                main.setBackgroundResource(R.drawable.quranborderland)
                main.setPadding(Utils.convertDpToPixel(30f, context).toInt(), Utils.convertDpToPixel(20f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt(), Utils.convertDpToPixel(20f, context).toInt())
            } else {
                main.setBackgroundResource(R.drawable.quranborderland)
                main.setPadding(Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(20f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(20f, context).toInt())
            }
        }
    }

    /**
     * Same scheme with wider padding. Portrait phone gets 40 dp on all sides and portrait tablet
     * 50; landscape phone gets 50 horizontal and 30 vertical, and landscape tablet 70 and 50.
     */
    fun setFramePaddingsQuran(context: Context, main: ViewGroup) {
        //check orientation
        val orientation = context.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isTablet(context)) {
                main.setBackgroundResource(R.drawable.quranborder)
                main.setPadding(Utils.convertDpToPixel(40f, context).toInt(), Utils.convertDpToPixel(40f, context).toInt(), Utils.convertDpToPixel(40f, context).toInt(), Utils.convertDpToPixel(40f, context).toInt())
            } else {
                main.setBackgroundResource(R.drawable.quranborder)
                main.setPadding(Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt())
            }
        } else {
            if (!isTablet(context)) {
                main.setBackgroundResource(R.drawable.quranborderland)
                main.setPadding(Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(30f, context).toInt())
            } else {
                main.setBackgroundResource(R.drawable.quranborderland)
                main.setPadding(Utils.convertDpToPixel(70f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt(), Utils.convertDpToPixel(70f, context).toInt(), Utils.convertDpToPixel(50f, context).toInt())
            }
        }
    }

    /**
     * Callbacks for showAlertPopup. Both receive the dialog, so the implementation can dismiss it,
     * since showAlertPopup itself never does.
     */
    interface AlertPopup {
        fun positive(dialog: DialogInterface)

        fun negative(dialog: DialogInterface)
    }
}
