/*
 * Stand-in for com.nbsp.materialfilepicker (MaterialFilePicker, not served here): a builder that
 * starts a simple file-list activity, which returns the chosen file's path under
 * FilePickerActivity.RESULT_FILE_PATH ("result_file_path"). Written from what this app calls; not the
 * library's source.
 */
package com.nbsp.materialfilepicker

import android.app.Activity
import android.content.Intent
import com.nbsp.materialfilepicker.ui.FilePickerActivity

/** Starts [FilePickerActivity] for a result from the given activity. */
class MaterialFilePicker {

    private var activity: Activity? = null
    private var requestCode = 0
    private var showHidden = false

    fun withActivity(activity: Activity): MaterialFilePicker = apply { this.activity = activity }

    fun withRequestCode(requestCode: Int): MaterialFilePicker = apply { this.requestCode = requestCode }

    /** Whether directories too must pass the file filter; none is set by this app, so it changes nothing. */
    fun withFilterDirectories(filterDirectories: Boolean): MaterialFilePicker = this

    /** Whether files and folders whose names start with '.' are listed. */
    fun withHiddenFiles(show: Boolean): MaterialFilePicker = apply { showHidden = show }

    fun start() {
        val from = activity ?: throw IllegalStateException("withActivity() was not called")
        val intent = Intent(from, FilePickerActivity::class.java)
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, showHidden)
        from.startActivityForResult(intent, requestCode)
    }
}
