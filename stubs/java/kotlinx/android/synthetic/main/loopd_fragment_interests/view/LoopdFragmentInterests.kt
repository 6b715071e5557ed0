// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_fragment_interests (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_fragment_interests.view

import android.view.View
import android.widget.EditText
import org.apmem.tools.layouts.FlowLayout
import com.melvovio.naseba7855.R

inline val View.inputText: EditText get() = findViewById(R.id.inputText)
inline val View.separateLine: View get() = findViewById(R.id.separateLine)
inline val View.interestTagsLayout: FlowLayout get() = findViewById(R.id.interestTagsLayout)
