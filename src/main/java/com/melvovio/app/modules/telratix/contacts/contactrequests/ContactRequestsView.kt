/*
 * Callbacks the contact-requests screen offers ContactRequestsPresenter: show the request list,
 * move the pager to a position, remove one entry, and close once no request is left.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem

interface ContactRequestsView : LoadingView, ToastView {

    fun setData(contactRequestItems: List<ContactRequestItem>)

    fun setCurrentItem(position: Int)

    fun removeItem(index: Int): Int

    fun closePage()
}
