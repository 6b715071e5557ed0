/*
 * Screen contract for the interests presenter: loading and toasts, edit and done actions, an input
 * bar, per-row delete buttons, the list of names, and clearing the typed text.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

import java.util.ArrayList

interface InterestsView : LoadingView, ToastView {

    fun showEditActionButton()

    fun showDoneActionButton()

    fun showInputBar()

    fun hideInputBar()

    fun showDeleteButtons()

    fun hideDeleteButtons()

    /**
     * The names arrive in the order the presenter caches, so delete positions line up.
     */
    fun setInterests(interests: ArrayList<String>)

    fun cleanInputText()
}
