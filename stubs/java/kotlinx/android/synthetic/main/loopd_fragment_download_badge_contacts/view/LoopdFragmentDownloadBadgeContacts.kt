// Stand-in for the kotlin-android-extensions plugin's synthetic view properties of layout loopd_fragment_download_badge_contacts (the plugin does not run here).
package kotlinx.android.synthetic.main.loopd_fragment_download_badge_contacts.view

import android.view.View
import com.melvovio.naseba7855.R

inline val View.placeBadgeView: View get() = findViewById(R.id.placeBadgeView)
inline val View.badgeLoadingView: View get() = findViewById(R.id.badgeLoadingView)
inline val View.downloadContactsCompletedView: View get() = findViewById(R.id.downloadContactsCompletedView)
