// The views of layout help2_frag by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.help2_frag.view

import com.valnozo.R

val android.view.View.mainBlock: android.widget.LinearLayout get() = findViewById(R.id.mainBlock)
val android.view.View.text: android.widget.TextView get() = findViewById(R.id.text)
