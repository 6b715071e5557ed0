/*
 * The note card screen: text, empty state, the edit dialog for a contact id, a connectivity check
 * and the card's own loading view.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.base.view.ToastView

interface NoteCardView : ToastView {

    fun setNote(note: String)

    fun showNoDataView()

    fun hideNoDataView()

    fun openNoteEditDialog(contactId: Long)

    fun haveInternet(): Boolean

    fun showLoadingView()

    fun hideLoadingView()

    fun isLoadingViewShowing(): Boolean
}
