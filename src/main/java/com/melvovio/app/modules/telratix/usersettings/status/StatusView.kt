/*
 * Status screen contract: loading and toasts, plus showing the fetched status text.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface StatusView : LoadingView, ToastView {

    fun setStatus(status: String)
}
