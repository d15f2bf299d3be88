// The views of layout activity_azan_voices by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.activity_azan_voices

import com.valnozo.R

/**
 * Each property calls findViewById on every read and caches nothing, so store the result in a
 * local when it is used repeatedly. The declared widget type must match the view in the layout, or
 * the read fails with a cast error.
 */
val android.app.Activity.asr: android.widget.Button get() = findViewById(R.id.asr)
val android.app.Activity.back: android.widget.ImageView get() = findViewById(R.id.back)
val android.app.Activity.browse: android.widget.TextView get() = findViewById(R.id.browse)
val android.app.Activity.contactUs: android.widget.TextView get() = findViewById(R.id.contactUs)
val android.app.Activity.defaultTab: android.widget.Button get() = findViewById(R.id.defaultTab)
/**
 * Property names repeat the R.id names exactly, as dhur and magrib show; renaming a property does
 * not change the id it reads.
 */
val android.app.Activity.dhur: android.widget.Button get() = findViewById(R.id.dhur)
val android.app.Activity.done: android.widget.TextView get() = findViewById(R.id.done)
val android.app.Activity.fajr: android.widget.Button get() = findViewById(R.id.fajr)
val android.app.Activity.isha: android.widget.Button get() = findViewById(R.id.isha)
val android.app.Activity.listView: android.widget.ListView get() = findViewById(R.id.listView)
val android.app.Activity.localTab: android.widget.Button get() = findViewById(R.id.localTab)
val android.app.Activity.magrib: android.widget.Button get() = findViewById(R.id.magrib)
/**
 * These extensions apply to every Activity, so on another screen they return whatever view in that
 * layout carries the same id.
 */
val android.app.Activity.menu: android.widget.ImageView get() = findViewById(R.id.menu)
val android.app.Activity.onlineTab: android.widget.Button get() = findViewById(R.id.onlineTab)
