/*
 * Joins two stored streams, all interests and the contact, into this contact's interest names plus
 * its full name, and pushes the result to the view on the main thread. A separate server update
 * runs in the background; its result is ignored and only its errors are logged.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.Interest

import java.util.ArrayList

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func2
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The card of the contact's interests (by etouches id): the stored ones, which follow every change, fetched anew
 * when the card opens. A tap shows them all.
 */
class InterestsCardPresenter(private val contactId: Long, userService: UserService) : BasePresenter<InterestsCardView>(userService) {

    /**
     * The names from the latest emission; empty until the joined stream first emits, so a tap
     * before then does nothing.
     */
    private var interests: List<String> = emptyList()

    fun bindLayoutWithDb() {
        // combineLatest emits only after both sources have emitted once, then again on each change
        // of either; interests match when registrantExternalIdInLong equals contactId.
        subscriptions.add(Observable.combineLatest(userService.interestsFromDbRx, userService.getContactByEtouchesIdFromDbRx(contactId),
                Func2 { all: List<Interest>, contact: Contact? ->
                    Pair(all.filter { it.registrantExternalIdInLong == contactId }.map { it.name }, contact?.fullName)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { (names, fullName) ->
                    interests = names
                    if (names.isEmpty()) {
                        // Only the part before the first space is passed: "Ana Lee" gives "Ana", a
                        // name without a space is passed whole, and a missing contact gives null.
                        view?.showNoDataView(fullName?.substringBefore(' '))
                    } else {
                        view?.hideNoDataView()
                        view?.setInterests(names)
                    }
                })
        subscriptions.add(userService.updateInterestsOfRegistrantRx(contactId)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Timber.e(it) }))
    }

    fun onCardClick() {
        if (interests.isNotEmpty()) {
            // Copied into an ArrayList, the type the view's dialog method takes.
            view?.openInterestsDialog(ArrayList(interests))
        }
    }
}
