// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_interest_item_medium (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_interest_item_medium.view

import android.view.View
import android.widget.TextView
import com.melvovio.naseba7855.R

inline val View.interestText: TextView get() = findViewById(R.id.interestText)
