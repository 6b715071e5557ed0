package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The contact requests the user received, from the server; each is accepted (the sender becomes a contact) or
 * declined and then leaves the list. The page closes when none is left.
 */
class ContactRequestsPresenter(userService: UserService) : BasePresenter<ContactRequestsView>(userService) {

    private var items: MutableList<ContactRequestItem> = mutableListOf()

    fun loadData() {
        view?.showLoadingView()
        subscriptions.add(userService.updateContactRequestsToDbRx
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requests ->
                    items = requests.map { ContactRequestItem(it.id, it.fullName, it.fullTitle, it.imageurl) }
                            .toMutableList()
                    view?.dismissLoadingView()
                    view?.setData(items)
                }, { error -> showError(error) }))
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
        view?.showLoadingView()
        subscriptions.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.dismissLoadingView()
                    items.removeAt(position)
                    view?.removeItem(position)
                    if (items.isEmpty()) {
                        view?.closePage()
                    }
                }, { error -> showError(error) }))
    }

    private fun showError(error: Throwable) {
        Timber.e(error)
        view?.dismissLoadingView()
        view?.showToast(Error2Message.convertMessage(error))
    }
}
