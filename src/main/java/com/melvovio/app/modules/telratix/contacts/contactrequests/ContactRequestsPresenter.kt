package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.base.presenter.LoadingPresenter
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.modules.telratix.service.UserService

import rx.Single

/**
 * The contact requests the user received, from the server; each is accepted (the sender becomes a contact) or
 * declined and then leaves the list. The page closes when none is left.
 */
class ContactRequestsPresenter(userService: UserService) : LoadingPresenter<ContactRequestsView>(userService) {

    private var items: MutableList<ContactRequestItem> = mutableListOf()

    fun loadData() {
        callWithLoading(userService.updateContactRequestsToDbRx) { requests ->
            items = requests.map { ContactRequestItem(it.id, it.fullName, it.fullTitle, it.imageurl) }.toMutableList()
            view?.setData(items)
        }
    }

    fun acceptRequest(position: Int) {
        answer(position, userService.acceptContactRequestRx(items[position].id))
    }

    fun rejectRequest(position: Int) {
        answer(position, userService.rejectContactRequestRx(items[position].id))
    }

    fun onAvatarItemClick(index: Int) {
        view?.setCurrentItem(index)
    }

    private fun answer(position: Int, call: Single<*>) {
        callWithLoading(call) {
            items.removeAt(position)
            view?.removeItem(position)
            if (items.isEmpty()) {
                view?.closePage()
            }
        }
    }
}
