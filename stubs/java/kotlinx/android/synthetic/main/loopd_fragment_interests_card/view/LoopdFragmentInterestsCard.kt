// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_fragment_interests_card (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_fragment_interests_card.view

import android.view.View
import android.widget.TextView
import org.apmem.tools.layouts.FlowLayout
import com.melvovio.naseba7855.R

inline val View.interestTagsLayout: FlowLayout get() = findViewById(R.id.interestTagsLayout)
inline val View.noInterestHint: TextView get() = findViewById(R.id.noInterestHint)
