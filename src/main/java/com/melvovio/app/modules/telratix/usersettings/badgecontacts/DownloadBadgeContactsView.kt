/*
 * Screen contract for the badge-contacts presenter: badge detection and toasts, plus a retry
 * dialog that takes either text or a resource, and a connectivity check.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.melvovio.app.modules.telratix.base.view.BadgeDetectingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface DownloadBadgeContactsView : BadgeDetectingView, ToastView {

    fun showPositiveRetryAlertDialog(text: String?, resId: Int?)

    fun haveInternet(): Boolean
}
