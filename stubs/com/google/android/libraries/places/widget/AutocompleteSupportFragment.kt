/*
 * Stand-in for the Places SDK (com.google.android.libraries.places). Google Play services and the
 * Places web service are missing on these machines: place search hands the typed name on to
 * android.location.Geocoder. Written from what this app calls; not the library's source.
 */
package com.google.android.libraries.places.widget

import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

/**
 * A search box: a search icon and an EditText. On the keyboard's search/done action, Enter, or a
 * tap on the icon, the typed text goes to Geocoder.getFromLocationName on a background thread; the
 * first address found is reported on the main thread as a [Place] to the listener, otherwise
 * onError gets a [Status].
 */
class AutocompleteSupportFragment : Fragment() {

    private var placeFields: List<Place.Field> = emptyList()
    private var listener: PlaceSelectionListener? = null
    private var editText: EditText? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setPlaceFields(fields: List<Place.Field>) {
        placeFields = ArrayList(fields)
    }

    fun setOnPlaceSelectedListener(listener: PlaceSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val icon = ImageView(context)
        icon.setImageResource(android.R.drawable.ic_menu_search)
        icon.setOnClickListener { search() }
        val edit = EditText(context)
        edit.setSingleLine(true)
        edit.inputType = InputType.TYPE_CLASS_TEXT
        edit.imeOptions = EditorInfo.IME_ACTION_SEARCH
        edit.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                search()
                true
            } else {
                false
            }
        }
        editText = edit
        row.addView(icon, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
    }

    private fun search() {
        val query = editText?.text?.toString()?.trim() ?: return
        if (query.isEmpty()) return
        val appContext = requireContext().applicationContext
        Thread {
            var address: Address? = null
            var failure: Exception? = null
            try {
                @Suppress("DEPRECATION")
                address = Geocoder(appContext).getFromLocationName(query, 1)?.firstOrNull()
            } catch (e: Exception) {
                failure = e
            }
            mainHandler.post { report(query, address, failure) }
        }.start()
    }

    private fun report(query: String, address: Address?, failure: Exception?) {
        val listener = listener ?: return
        if (!isAdded) return
        when {
            failure != null -> listener.onError(Status(STATUS_GEOCODER_FAILED, failure.toString()))
            address == null || !address.hasLatitude() || !address.hasLongitude() ->
                listener.onError(Status(STATUS_NOT_FOUND, "No place found for \"$query\""))
            else -> {
                val name = address.getAddressLine(0) ?: address.featureName ?: query
                val place = Place(
                    if (Place.Field.NAME in placeFields) name else null,
                    if (Place.Field.LAT_LNG in placeFields) LatLng(address.latitude, address.longitude) else null
                )
                editText?.setText(name)
                listener.onPlaceSelected(place)
            }
        }
    }

    private companion object {
        // This stand-in's own status codes.
        const val STATUS_NOT_FOUND = 1
        const val STATUS_GEOCODER_FAILED = 2
    }
}
