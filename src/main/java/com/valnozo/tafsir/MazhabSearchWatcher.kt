/*
 * Narrows the search list on every keystroke by passing the field's complete current text to the
 * adapter's filter; the before and after callbacks are empty.
 */
package com.valnozo.tafsir

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.valnozo.tafsir.adapter.SearchListAdapter

class MazhabSearchWatcher internal constructor(private val search: EditText, private val adapter: SearchListAdapter): TextWatcher {

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

		// The full text is read from the field, not from the changed span s.
		val filterWord = search.text.toString()

		adapter.filter(filterWord)
	}

	override fun afterTextChanged(s: Editable?) {
	}
}
