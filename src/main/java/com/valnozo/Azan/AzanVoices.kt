/*
 * Lets the user choose the azan sound for each of five prayers from three sources: sounds bundled
 * as resources, mp3 files picked from device storage, and a catalogue fetched as JSON over the
 * network. A prayer button sets selectedPrayer, loadSelectedPrayerCat reads that prayer's stored
 * category into selectedCat, and loadSelectedCat highlights the tab and builds the matching list.
 * Each list builder compares every candidate path with the path stored for the current prayer to
 * mark the chosen row, then wraps the rows in a new AzanAudioAdapter. Online rows are cached in
 * onlineAzanModels, and downloads run through DownloadService. Progress broadcasts from the
 * service reach the adapter through the DownloadCallbacks receiver, which is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.valnozo.Azan

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.Response
import com.valnozo.Audio.DownloadService
import com.valnozo.Azan.adapter.AzanAudioAdapter
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.browser.MBrowser
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.valnozo.volley.CustomRequest
import com.valnozo.volley.VolleyLibrary
import com.nbsp.materialfilepicker.MaterialFilePicker
import kotlinx.android.synthetic.main.activity_azan_voices.*
import org.json.JSONException
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class AzanVoices : BaseActivity() {

    /**
     * Replaced by every list load, so it always points at the adapter of the list on screen. The
     * receiver and the list loaders reach the rows only through this field.
     */
    var azanAudioAdapter: AzanAudioAdapter? = null

    // this is the value by which this activity opens
    // value is either of fajar, dhur or asr etc
    var selectedPrayer: Int = 0

    // this is the value that represents the category
    // value is either of default, local or online
    var selectedCat: Int = 0

    /**
     * Rows for the Default and Local tabs. The list is cleared and refilled in place on each load,
     * and a fresh adapter is then built over it.
     */
    var azanModels: ArrayList<AzanAudioModel> = arrayListOf()

    /**
     * Online rows, kept across tab and prayer switches. While it is empty, the Online tab fetches
     * the catalogue; otherwise it reuses these rows.
     */
    var onlineAzanModels: ArrayList<AzanAudioModel> = arrayListOf()

    /**
     * Passed to the file picker and matched in onActivityResult to recognise the picker's result.
     */
    var FILE_REQUEST_CODE = 200

    /**
     * Listens for the "DownloadCallbacks" action, where the "from" extra names the download event.
     * Each event is passed to the adapter only while selectedCat is 2, because only then does the
     * adapter hold online rows whose URLs can match. "downloadError" and "onCancelled" both end in
     * adapter.downloadError. The error toast is shown on any tab.
     */
    private val DownloadCallbacks: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val from = intent.getStringExtra("from")
            val url = intent.getStringExtra("url")
            if (from == "onQueued") {
                if (selectedCat == 2) {
                    azanAudioAdapter!!.onQueued(url)
                }
            } else if (from == "downloadSuccess") {
                if (selectedCat == 2) {
                    azanAudioAdapter!!.downloadSuccess(url)
                }
            } else if (from == "downloadProgress") {
                val progress = intent.getStringExtra("progress")
                val timeLeft = intent.getStringExtra("timeLeft")
                if (selectedCat == 2) {
                    azanAudioAdapter!!.downloadProgress(url, progress, timeLeft)
                }
            } else if (from == "downloadError") {
                val error = intent.getStringExtra("error")
                LogUtil.loge("error: $error")
                if (selectedCat == 2) {
                    azanAudioAdapter!!.downloadError(url)
                }
                showShortToast("Error: $error")
            } else if (from == "onCancelled") {
                if (selectedCat == 2) {
                    azanAudioAdapter!!.downloadError(url)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be in place before the theme, listeners and selection code below touch
        // its views.
        replaceContentLayout(R.layout.activity_azan_voices)
        themeSettings()
        setClickListeners()
        // The screen always opens on Fajr (index 0), with that prayer's stored category.
        selectedPrayer = 0
        unselectAllPrayers()
        setSelectedStartPrayer()
        loadSelectedPrayerCat()
        // Registered after the first list load and paired with unregisterReceiver in onDestroy.
        registerReceiver(DownloadCallbacks, IntentFilter("DownloadCallbacks"))
    }

    private fun themeSettings() {
        Utils.setTintColor(this, menu)
        Utils.setTintColor(this, back)
        browse.background = Utils.getRoundButton(this)
        done.background = Utils.getRoundButton(this)
    }

    private fun setClickListeners() {
        menu.setOnClickListener {
            Utils.clickEffect(menu)
            drawerToggle()
        }
        back.setOnClickListener {
            Utils.clickEffect(back)
            finish()
        }
        contactUs.setOnClickListener {
            Utils.clickEffect(contactUs)
            var intent = Intent(this, MBrowser::class.java)
            intent.putExtra("url", Constants.contactUs)
            startActivity(intent)
        }
        done.setOnClickListener {
            Utils.clickEffect(done)
            finish()
        }
        // Prayer buttons use the indices 0 to 4, which every when-like chain in this class relies
        // on. Each one clears all highlights, fills its own button (Fajr and Isha sit at the
        // edges, so they get edge shapes), then loads the category stored for that prayer.
        fajr.setOnClickListener {
            selectedPrayer = 0
            unselectAllPrayers()
            setSelectedStartPrayer()
            loadSelectedPrayerCat()
        }
        dhur.setOnClickListener {
            selectedPrayer = 1
            unselectAllPrayers()
            setSelectedCenterPrayer(dhur)
            loadSelectedPrayerCat()
        }
        asr.setOnClickListener {
            selectedPrayer = 2
            unselectAllPrayers()
            setSelectedCenterPrayer(asr)
            loadSelectedPrayerCat()
        }
        magrib.setOnClickListener {
            selectedPrayer = 3
            unselectAllPrayers()
            setSelectedCenterPrayer(magrib)
            loadSelectedPrayerCat()
        }
        isha.setOnClickListener {
            selectedPrayer = 4
            unselectAllPrayers()
            setSelectedEndPrayer()
            loadSelectedPrayerCat()
        }
        // Tab clicks only change which list is shown. Nothing is stored here.
        defaultTab.setOnClickListener {
            selectedCat = 0
            loadSelectedCat()
        }
        localTab.setOnClickListener {
            selectedCat = 1
            loadSelectedCat()
        }
        onlineTab.setOnClickListener {
            selectedCat = 2
            loadSelectedCat()
        }
        // When the storage permission is not yet held, this branch only asks for it with request
        // code 100 and does not open the picker; the user taps Browse again once it is granted.
        browse.setOnClickListener {
            Utils.clickEffect(browse)
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
            } else {
                openPicker()
            }
        }
    }

    private fun openPicker() {
        // The result comes back to onActivityResult under FILE_REQUEST_CODE. Hidden files are not
        // listed.
        MaterialFilePicker().withActivity(this).withRequestCode(FILE_REQUEST_CODE)
            .withFilterDirectories(false).withHiddenFiles(false)
            .start()
    }

    /**
     * Takes the picked path from the "result_file_path" extra and adds it to the stored
     * comma-separated list of local paths. The path is added only when it ends in ".mp3"
     * (case-sensitive) and is not already stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_REQUEST_CODE) {
            if (data == null) {
                LogUtil.loge("data null")
            } else {
                var path = data.getStringExtra("result_file_path")
                LogUtil.loge("path: $path")
                if (path!!.endsWith(".mp3")) {
                    if (SettingsStore.localAzanPathExists(this, path)) {
                        LogUtil.loge("already exists")
                    } else {
                        var paths = SettingsStore.getLocalAzanPaths(this)!!
                        // split always returns at least one element, even for an empty string, so
                        // the new path is always appended after a comma. For example, stored ""
                        // becomes ",/s/a.mp3", and stored "/x.mp3" becomes "/x.mp3,/s/a.mp3". The
                        // empty first entry is skipped by loadLocalList.
                        var arr = paths.split(",").toTypedArray()
                        if (arr.isNotEmpty()) {
                            path = "${SettingsStore.getLocalAzanPaths(this)},$path"
                        }
                        SettingsStore.setLocalAzanPaths(this, path)
                        LogUtil.loge("paths: $path")
                        // Browse is visible only on the Local tab, so the list being refreshed is
                        // the one on screen.
                        loadLocalList()
                    }
                }
            }
        }
    }

    /**
     * Maps the prayer index to that prayer's stored category. An index outside 0 to 4 leaves
     * selectedCat as it was.
     */
    private fun loadSelectedPrayerCat() {
        if (selectedPrayer == 0) {
            selectedCat = SettingsStore.getFajrAudioCat(this)
        } else if (selectedPrayer == 1) {
            selectedCat = SettingsStore.getDhurAudioCat(this)
        } else if (selectedPrayer == 2) {
            selectedCat = SettingsStore.getAsrAudioCat(this)
        } else if (selectedPrayer == 3) {
            selectedCat = SettingsStore.getMagribAudioCat(this)
        } else if (selectedPrayer == 4) {
            selectedCat = SettingsStore.getIshaAudioCat(this)
        }
        loadSelectedCat()
    }

    /**
     * A category outside 0 to 2 leaves every tab unhighlighted and keeps the current list.
     */
    private fun loadSelectedCat() {
        unselectAllCats()
        if (selectedCat == 0) {
            setSelectedStartCat()
            loadDefaultList()
        } else if (selectedCat == 1) {
            setSelectedCenterCat(localTab)
            loadLocalList()
        } else if (selectedCat == 2) {
            setSelectedEndCat()
            loadOnlineList()
        }
    }

    /**
     * Row names come from the azan_sounds string array, and each URI comes from
     * Utils.getAzanSoundUri with the same index, so the array order must match the sound order. A
     * row is marked when its URI string equals the path stored for the current prayer. If several
     * rows match, the last one sets selectedPosition.
     */
    private fun loadDefaultList() {
        // Stops any preview before the rows behind the adapter are replaced.
        AzanAudioAdapter.stopSound()
        browse.visibility = View.GONE
        azanModels.clear()
        var selectedPosition = -1
        var index = 0
        val arr = resources.getStringArray(R.array.azan_sounds)
        for (item in arr) {
            var uri = Utils.getAzanSoundUri(this, index).toString()
            var isSelected = false
            if (selectedPrayer == 0) {
                if (uri == SettingsStore.getFajrAudioPath(this)) {
                    isSelected = true
                    selectedPosition = index
                }
            } else if (selectedPrayer == 1) {
                if (uri == SettingsStore.getDhurAudioPath(this)) {
                    isSelected = true
                    selectedPosition = index
                }
                // Logs both sides of the Dhur comparison only.
                LogUtil.loge("uri1: $uri")
                LogUtil.loge("uri2: ${SettingsStore.getDhurAudioPath(this)}")
            } else if (selectedPrayer == 2) {
                if (uri == SettingsStore.getAsrAudioPath(this)) {
                    isSelected = true
                    selectedPosition = index
                }
            } else if (selectedPrayer == 3) {
                if (uri == SettingsStore.getMagribAudioPath(this)) {
                    isSelected = true
                    selectedPosition = index
                }
            } else if (selectedPrayer == 4) {
                if (uri == SettingsStore.getIshaAudioPath(this)) {
                    isSelected = true
                    selectedPosition = index
                }
            }
            // Default rows have no download URL and pass true in the slot where online rows pass
            // isDownloaded.
            azanModels.add(AzanAudioModel(item, uri, "", isSelected, true))
            index++
        }
        loadAdapter(selectedPosition)
    }

    /**
     * Builds rows from the stored comma-separated paths. Empty segments are skipped and do not
     * advance index, so index stays equal to the row position used for selectedPosition.
     */
    private fun loadLocalList() {
        AzanAudioAdapter.stopSound()
        browse.visibility = View.VISIBLE
        azanModels.clear()
        var selectedPosition = -1
        var index = 0
        // The stored list is non-null-asserted, so SettingsStore must return a string here, even
        // an empty one.
        val selectedAudioPath: String = SettingsStore.getLocalAzanPaths(this)!!
        var paths = selectedAudioPath.split(",").toTypedArray()
        for (path in paths) {
            if (path.isNotEmpty()) {
                var isSelected = false
                if (selectedPrayer == 0) {
                    if (path == SettingsStore.getFajrAudioPath(this)) {
                        isSelected = true
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 1) {
                    if (path == SettingsStore.getDhurAudioPath(this)) {
                        isSelected = true
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 2) {
                    if (path == SettingsStore.getAsrAudioPath(this)) {
                        isSelected = true
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 3) {
                    if (path == SettingsStore.getMagribAudioPath(this)) {
                        isSelected = true
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 4) {
                    if (path == SettingsStore.getIshaAudioPath(this)) {
                        isSelected = true
                        selectedPosition = index
                    }
                }
                // The display name is the text after the last "/". For example,
                // "/sdcard/Music/a.mp3" gives "a.mp3", and a path with no "/" is used whole.
                val pathParts: Array<String> = path.split("/").toTypedArray()
                var name = ""
                if (pathParts.isNotEmpty()) {
                    name = pathParts[pathParts.size - 1]
                }
                azanModels.add(AzanAudioModel(name, path, "", isSelected, true))
                index++
            }
        }
        loadAdapter(selectedPosition)
    }

    /**
     * Shared by the Default and Local tabs. The adapter receives the prayer and category so it can
     * act for them. setSelection only scrolls to the row, and -1 means no stored choice was found.
     */
    private fun loadAdapter(selectedPosition: Int) {
        azanAudioAdapter = AzanAudioAdapter(this, azanModels, selectedPrayer, selectedCat)
        listView.adapter = azanAudioAdapter
        LogUtil.loge("selectedPosition: $selectedPosition")
        if (selectedPosition != -1) {
            listView.setSelection(selectedPosition)
        }
    }

    /**
     * On a cache hit, no network request is made. selectedPosition holds the latest match, so each
     * row's selected flag is true only at that index. For example, a single match at index 3
     * leaves rows 0 to 2 and rows 4 and later unselected.
     */
    private fun loadOnlineList() {
        AzanAudioAdapter.stopSound()
        browse.visibility = View.GONE
        var selectedPosition = -1
        // Online rows are cached for the life of the activity, so returning to this tab re-marks
        // the selection without a network call. The selected flags kept in the cached models are
        // set again here for this prayer.
        if (onlineAzanModels.size > 0) {
            var index = 0
            for (item in onlineAzanModels) {
                val audioPath = item.filePath
                if (selectedPrayer == 0) { // Fajr
                    if (audioPath == SettingsStore.getFajrAudioPath(this)) {
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 1) { // Dhur
                    if (audioPath == SettingsStore.getDhurAudioPath(this)) {
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 2) { // Asr
                    if (audioPath == SettingsStore.getAsrAudioPath(this)) {
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 3) { // Magrib
                    if (audioPath == SettingsStore.getMagribAudioPath(this)) {
                        selectedPosition = index
                    }
                } else if (selectedPrayer == 4) { // Isha
                    if (audioPath == SettingsStore.getIshaAudioPath(this)) {
                        selectedPosition = index
                    }
                }
                item.selected = selectedPosition == index
                index++
            }
            // Rebuilds the adapter over the cached rows with the current prayer and category.
            loadOnlineAdapter(selectedPosition)
        } else {
            loadOnlineAzans()
        }
    }

    /**
     * When offline, the cache is cleared and an empty list is shown, so the next visit to the tab
     * tries the network again. When online, Arabic gets the azan.ar.json catalogue and every other
     * language gets azan.en.json.
     */
    fun loadOnlineAzans() {
        if (!Utils.isInternetOn(this)) {
            showShortToast(resources.getString(R.string.network_error))
            onlineAzanModels.clear()
            loadOnlineAdapter(-1)
        } else {
            val language = SettingsStore.getLanguage(this)
            val url = if (language != Constants.ar) {
                "${Constants.azanAudioUrl}azan.en.json"
            } else {
                "${Constants.azanAudioUrl}azan.ar.json"
            }
            loadAzans(url)
        }
    }

    /**
     * Fetches the catalogue, expecting a JSON object whose "azan" array holds objects with "name"
     * and "file". Each file name is joined to Constants.azanAudioUrl for the download URL and
     * mapped by Utils.getFilePathAzan to a local path. That path serves both for the selection
     * match and for the isDownloaded check.
     */
    fun loadAzans(url: String) {
        showProgress()
        val headers = HashMap<String, String>()
        Log.e("url", "url: $url")
        val request = CustomRequest(Request.Method.GET, url, headers, Response.Listener { response ->
            hideProgress()
            var selectedPosition = -1
            try {
                // The cache is cleared only after the "azan" array is found, so a response without
                // it keeps the previous rows. An exception partway through the loop keeps the rows
                // already added but updates no adapter.
                val jsonArray = response.getJSONArray("azan")
                onlineAzanModels.clear()

                // The range is empty when the array has no entries, which leaves the cache empty,
                // so the next visit fetches again.
                for (i in 0..jsonArray.length() - 1) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val name = jsonObject.getString("name")
                    val file = jsonObject.getString("file")
                    val audioUrl = "${Constants.azanAudioUrl}${file}"
                    val audioPath = Utils.getFilePathAzan(file)
                    // Downloaded state is read from the file system at parse time, not from the
                    // service.
                    val isDownloaded = File(audioPath).exists()
                    var isSelected = false
                    if (selectedPrayer == 0) { // Fajr
                        if (audioPath == SettingsStore.getFajrAudioPath(this)) {
                            isSelected = true
                            selectedPosition = i
                        }
                    } else if (selectedPrayer == 1) { // Dhur
                        if (audioPath == SettingsStore.getDhurAudioPath(this)) {
                            isSelected = true
                            selectedPosition = i
                        }
                    } else if (selectedPrayer == 2) { // Asr
                        if (audioPath == SettingsStore.getAsrAudioPath(this)) {
                            isSelected = true
                            selectedPosition = i
                        }
                    } else if (selectedPrayer == 3) { // Magrib
                        if (audioPath == SettingsStore.getMagribAudioPath(this)) {
                            isSelected = true
                            selectedPosition = i
                        }
                    } else if (selectedPrayer == 4) { // Isha
                        if (audioPath == SettingsStore.getIshaAudioPath(this)) {
                            isSelected = true
                            selectedPosition = i
                        }
                    }
                    onlineAzanModels.add(AzanAudioModel(name, audioPath, audioUrl, isSelected, isDownloaded))
                }
                // Rows are kept for the Online tab; they are shown only if it is still selected.
                if (selectedCat == 2) loadOnlineAdapter(selectedPosition)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            Log.e("error", error.toString())
            hideProgress()
            showShortToast(resources.getString(R.string.network_error))
        })
        // The response callbacks run after this returns, so the progress indicator shown above
        // covers the whole request.
        VolleyLibrary.getInstance(this).addToRequestQueue(request, "", false)
    }

    /**
     * Same as loadAdapter, but over the online cache. Because both write azanAudioAdapter, the
     * receiver always reaches whichever list was built last.
     */
    private fun loadOnlineAdapter(selectedPosition: Int) {
        azanAudioAdapter = AzanAudioAdapter(this, onlineAzanModels, selectedPrayer, selectedCat)
        listView.adapter = azanAudioAdapter
        LogUtil.loge("selectedPosition: $selectedPosition")
        if (selectedPosition != -1) {
            listView.setSelection(selectedPosition)
        }
    }

    /**
     * Resets all five prayer buttons to their unfilled look. When Utils.isRTL is true, the left
     * and right edge shapes of Fajr and Isha are swapped.
     */
    fun unselectAllPrayers() {
        if (!Utils.isRTL(this)) {
            fajr.background = Utils.getLeftButtonEmpty(this)
        } else {
            fajr.background = Utils.getRightButtonEmpty(this)
        }
        dhur.background = Utils.getCenterButtonEmpty(this)
        asr.background = Utils.getCenterButtonEmpty(this)
        magrib.background = Utils.getCenterButtonEmpty(this)
        if (!Utils.isRTL(this)) {
            isha.background = Utils.getRightButtonEmpty(this)
        } else {
            isha.background = Utils.getLeftButtonEmpty(this)
        }
        Utils.setEmptyButtonTextColor(this, fajr)
        Utils.setEmptyButtonTextColor(this, dhur)
        Utils.setEmptyButtonTextColor(this, asr)
        Utils.setEmptyButtonTextColor(this, magrib)
        Utils.setEmptyButtonTextColor(this, isha)
    }

    /**
     * Fills Fajr with the edge shape that matches the RTL check used in unselectAllPrayers.
     */
    fun setSelectedStartPrayer() {
        if (!Utils.isRTL(this)) {
            fajr.background = Utils.getLeftButtonFill(this)
        } else {
            fajr.background = Utils.getRightButtonFill(this)
        }
        Utils.setFillButtonTextColor(this, fajr)
    }

    /**
     * Used for Dhur, Asr and Magrib, which all share the centre shape.
     */
    fun setSelectedCenterPrayer(button: Button) {
        button.background = Utils.getCenterButtonFill(this)
        Utils.setFillButtonTextColor(this, button)
    }

    fun setSelectedEndPrayer() {
        if (!Utils.isRTL(this)) {
            isha.background = Utils.getRightButtonFill(this)
        } else {
            isha.background = Utils.getLeftButtonFill(this)
        }
        Utils.setFillButtonTextColor(this, isha)
    }

    /**
     * The category counterpart of unselectAllPrayers, applying the same RTL swap to the Default
     * and Online tabs.
     */
    fun unselectAllCats() {
        if (!Utils.isRTL(this)) {
            defaultTab.background = Utils.getLeftButtonEmpty(this)
        } else {
            defaultTab.background = Utils.getRightButtonEmpty(this)
        }
        localTab.background = Utils.getCenterButtonEmpty(this)
        if (!Utils.isRTL(this)) {
            onlineTab.background = Utils.getRightButtonEmpty(this)
        } else {
            onlineTab.background = Utils.getLeftButtonEmpty(this)
        }
        Utils.setEmptyButtonTextColor(this, defaultTab)
        Utils.setEmptyButtonTextColor(this, localTab)
        Utils.setEmptyButtonTextColor(this, onlineTab)
    }

    /**
     * Fills the Default tab (category 0) with the edge shape that matches unselectAllCats.
     */
    fun setSelectedStartCat() {
        if (!Utils.isRTL(this)) {
            defaultTab.background = Utils.getLeftButtonFill(this)
        } else {
            defaultTab.background = Utils.getRightButtonFill(this)
        }
        Utils.setFillButtonTextColor(this, defaultTab)
    }

    /**
     * Used only for the Local tab (category 1).
     */
    fun setSelectedCenterCat(button: Button) {
        button.background = Utils.getCenterButtonFill(this)
        Utils.setFillButtonTextColor(this, button)
    }

    /**
     * Fills the Online tab (category 2) with the edge shape that matches unselectAllCats.
     */
    fun setSelectedEndCat() {
        if (!Utils.isRTL(this)) {
            onlineTab.background = Utils.getRightButtonFill(this)
        } else {
            onlineTab.background = Utils.getLeftButtonFill(this)
        }
        Utils.setFillButtonTextColor(this, onlineTab)
    }

    /**
     * Starts DownloadService with the URL and target path if it is not running. From Android O
     * onward, this uses startForegroundService. If the service is already running, the pair is
     * broadcast as "AddToQueue". Either way, progress and outcome come back through
     * DownloadCallbacks.
     */
    fun startDownload(url: String, filePath: String) {
        if (!DownloadService.isRunning()) {
            val intent = Intent(this, DownloadService::class.java)
            intent.putExtra("url", url)
            intent.putExtra("filePath", filePath)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            LogUtil.loge("service already running")
            val intent = Intent("AddToQueue")
            intent.putExtra("url", url)
            intent.putExtra("filePath", filePath)
            sendBroadcast(intent)
        }
    }

    /**
     * stopSound is called on the adapter class, not on an instance, so playback is stopped here
     * even if no list was ever built. Unregistering matches the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        AzanAudioAdapter.stopSound()
        unregisterReceiver(DownloadCallbacks)
    }
}
