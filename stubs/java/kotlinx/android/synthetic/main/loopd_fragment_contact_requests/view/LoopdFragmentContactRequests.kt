// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_fragment_contact_requests (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_fragment_contact_requests.view

import android.view.View
import android.support.v4.view.ViewPager
import com.melvovio.app.modules.telratix.base.view.LockableViewPager
import com.melvovio.naseba7855.R

inline val View.contactsPager: ViewPager get() = findViewById(R.id.contactsPager)
inline val View.avatarPager: LockableViewPager get() = findViewById(R.id.avatarPager)
