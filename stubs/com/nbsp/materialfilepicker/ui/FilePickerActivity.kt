/*
 * Stand-in for com.nbsp.materialfilepicker (MaterialFilePicker, not served here): a builder that
 * starts a simple file-list activity, which returns the chosen file's path under
 * FilePickerActivity.RESULT_FILE_PATH ("result_file_path"). Written from what this app calls; not the
 * library's source.
 */
package com.nbsp.materialfilepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

/**
 * Lists the folders and files of a directory, starting at external storage. A folder opens it; a
 * file ends the activity with RESULT_OK and its path in [RESULT_FILE_PATH]. Back goes up one folder,
 * and from the start folder cancels. Needs a manifest entry.
 */
class FilePickerActivity : Activity() {

    private lateinit var pathView: TextView
    private lateinit var listView: ListView
    private lateinit var root: File
    private lateinit var current: File
    private var entries: List<File> = emptyList()
    private var showHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showHidden = intent.getBooleanExtra(ARG_SHOW_HIDDEN, false)
        root = Environment.getExternalStorageDirectory()
        current = savedInstanceState?.getString(STATE_DIR)?.let { File(it) } ?: root

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        pathView = TextView(this)
        pathView.setPadding(padding, padding, padding, padding)
        listView = ListView(this)
        listView.setOnItemClickListener { _, _, position, _ -> open(entries[position]) }
        layout.addView(pathView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        layout.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
        show(current)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DIR, current.absolutePath)
    }

    @Deprecated("Back is handled per folder")
    override fun onBackPressed() {
        val parent = current.parentFile
        if (current == root || parent == null) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            show(parent)
        }
    }

    private fun open(file: File) {
        if (file.isDirectory) {
            show(file)
        } else {
            setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, file.absolutePath))
            finish()
        }
    }

    /** Folders first, then files, each by name. */
    private fun show(dir: File) {
        current = dir
        pathView.text = dir.absolutePath
        entries = (dir.listFiles() ?: emptyArray())
            .filter { showHidden || !it.name.startsWith(".") }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        val names = entries.map { if (it.isDirectory) it.name + "/" else it.name }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
        internal const val ARG_SHOW_HIDDEN = "arg_show_hidden"
        private const val STATE_DIR = "state_dir"
    }
}
