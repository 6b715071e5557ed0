package com.melvovio.app.modules.telratix.base.view

import android.support.annotation.StringRes
import android.widget.Toast

import com.hannesdorfmann.mosby3.mvp.MvpView

/**
 * A screen that shows short messages: the text, or else the string resource formatted with strParams.
 */
interface ToastView : MvpView {

    fun showToast(text: String? = null, @StringRes resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg strParams: Any)
}
