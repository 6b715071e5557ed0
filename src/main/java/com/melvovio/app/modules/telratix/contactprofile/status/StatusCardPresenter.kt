/*
 * Pushes the contact's stored status name to the view on the main thread and, alongside, runs a
 * server update whose result is ignored and whose errors are only logged.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The card of the contact's status (by etouches id): the stored status, which follows every change, fetched anew
 * when the card opens.
 */
class StatusCardPresenter(private val contactId: Long, userService: UserService) : BasePresenter<StatusCardView>(userService) {

    fun bindLayoutWithDb() {
        subscriptions.add(userService.getStatusOfRegistrantFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { status ->
                    val text = status?.name
                    // Covers both a missing status and a null or empty name; a blank name such as
                    // " " still counts as data and is shown.
                    if (text.isNullOrEmpty()) {
                        view?.showNoDataView()
                    } else {
                        view?.hideNoDataView()
                        view?.setStatus(text)
                    }
                })
        // Unsubscribed with the rest on detach, so an unfinished update stops with the card.
        subscriptions.add(userService.updateStatusOfRegistrantRx(contactId)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Timber.e(it) }))
    }
}
