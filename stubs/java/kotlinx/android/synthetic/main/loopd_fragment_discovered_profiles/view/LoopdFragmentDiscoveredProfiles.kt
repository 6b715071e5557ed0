// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_fragment_discovered_profiles (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_fragment_discovered_profiles.view

import android.view.View
import android.support.v4.view.ViewPager
import com.melvovio.naseba7855.R

inline val View.pager: ViewPager get() = findViewById(R.id.pager)
