// The views of layout activity_help_home by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.activity_help_home

import com.valnozo.R

val android.app.Activity.back: android.widget.ImageView get() = findViewById(R.id.back)
val android.app.Activity.menu: android.widget.ImageView get() = findViewById(R.id.menu)
val android.app.Activity.viewpager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewpager)
val android.app.Activity.dotOne: android.view.View get() = findViewById(R.id.dotOne)
val android.app.Activity.dotTwo: android.view.View get() = findViewById(R.id.dotTwo)
