/*
 * The note edit dialog: loading dialog, toasts and in-dialog croutons, plus setting the text,
 * closing with a transition, and a connectivity check.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface NoteEditDialogView : LoadingView, ToastView, BaseDialogView {

    fun dismissWithTransition()

    fun setNote(text: String)

    fun haveInternet(): Boolean
}
