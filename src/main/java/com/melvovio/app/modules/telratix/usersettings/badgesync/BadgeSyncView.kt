/*
 * Badge-sync screen contract: badge detection plus a toast that takes text or a string resource,
 * with duration and format arguments optional.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import android.support.annotation.StringRes
import android.widget.Toast

import com.melvovio.app.modules.telratix.base.view.BadgeDetectingView

interface BadgeSyncView : BadgeDetectingView {

    fun showToast(text: String? = null, @StringRes resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg strParams: Any?)
}
