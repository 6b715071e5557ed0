/*
 * What the export dialog must do for its presenter: close itself, send a CSV file by mail, apply a
 * contacts operation batch and open the phone book, along with loading, toast and dialog feedback.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.content.ContentProviderOperation

import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

import java.io.File
import java.util.ArrayList

interface ExportContactsView : LoadingView, ToastView, BaseDialogView {

    fun close()

    fun sendEmail(file: File)

    fun writeToPhoneBook(operations: ArrayList<ContentProviderOperation>)

    fun openPhoneBook()
}
