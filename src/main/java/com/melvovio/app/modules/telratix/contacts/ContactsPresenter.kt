/*
 * Joins four streams, stored contacts, stored contact requests, the search text and the sort key,
 * so a change in any one rebuilds the whole list on the main thread; the last two are
 * BehaviorSubjects fed by filterContacts and sortContacts. Server refreshes, deletion and the
 * location check run beside it, each added to subscriptions so detaching ends them.
 */
package com.melvovio.app.modules.telratix.contacts

import android.Manifest

import com.melvovio.app.modules.telratix.base.presenter.LoadingPresenter
import com.melvovio.app.modules.telratix.contacts.ContactsFragment.CONTACTS_SORT_KEY
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact

import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func4
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber

/**
 * The contacts grid: the stored contacts, filtered by the search text and sorted by the chosen key (newest met
 * first by default), the number of open contact requests, and their refresh from the server.
 */
class ContactsPresenter(userService: UserService,
                        private val rxPermissions: RxPermissions) : LoadingPresenter<ContactsView>(userService) {

    /**
     * Both subjects start with a value, so the joined stream needs no user input to emit; the
     * empty text matches every contact with at least one of name, company or title present.
     */
    private val searchText = BehaviorSubject.create("")
    private val sortKey = BehaviorSubject.create(CONTACTS_SORT_KEY.DATE)

    /**
     * Asks a user who is not logged in to log in; otherwise shows the stored contacts and fetches them anew.
     */
    fun loadData() {
        // A user not logged in gets the login page only: no stream is joined and no refresh runs.
        if (!userService.isLoggedIn) {
            view?.openLoginPage()
            return
        }
        // combineLatest waits until both stored streams have emitted once; after that any of the
        // four sources re-emits the whole result.
        subscriptions.add(Observable.combineLatest(userService.contactsFromDbRx, userService.contactRequestsFromDbRx,
                searchText, sortKey, Func4 { contacts: List<Contact>, requests: List<*>, text: String, key: CONTACTS_SORT_KEY ->
            Triple(items(contacts, text, key), requests.size, contacts.isEmpty())
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { (items, requestCount, noContacts) ->
                    if (noContacts && requestCount == 0) view?.showNoDataLayout() else view?.hideNoDataLayout()
                    // Both the list and the request count are sent on every emission, even when
                    // only the search text changed.
                    view?.setData(items)
                    view?.setContactRequestCount(requestCount)
                })
        // The first refresh shows the full loading view; pull-to-refresh callers may pass false.
        updateContactsAndRequestersToDb(true)
    }

    fun filterContacts(text: String) {
        searchText.onNext(text)
    }

    fun sortContacts(key: CONTACTS_SORT_KEY) {
        sortKey.onNext(key)
    }

    /** Fetches the contacts and the open contact requests. */
    fun updateContactsAndRequestersToDb(showLoadingView: Boolean) {
        // Compared to false, so with no view attached the refresh still runs; an offline view
        // stops it and only the pull-to-refresh spinner is dismissed.
        if (view?.haveInternet() == false) {
            view?.dismissPullRefreshLoadingView()
            view?.showToast(resId = com.telratix.loopdmodules.R.string.message_no_internet_connection)
            return
        }
        if (showLoadingView) {
            view?.showLoadingView()
        }
        // zip succeeds only when both updates succeed; the first failure runs the error path once
        // and unsubscribes the other update.
        subscriptions.add(Single.zip(userService.updateContactsToDbRx, userService.updateContactRequestsToDbRx) { _, _ -> Unit }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Both indicators are dismissed whichever one was shown, so pull-to-refresh
                    // and the full loading view end alike.
                    view?.dismissLoadingView()
                    view?.dismissPullRefreshLoadingView()
                }, { error ->
                    Timber.e(error)
                    view?.dismissLoadingView()
                    view?.dismissPullRefreshLoadingView()
                    view?.showToast(Error2Message.convertMessage(error))
                }))
    }

    fun deleteContact(contactId: Long) {
        // Nothing is done on success here; the grid shows a deletion only when the stored contacts
        // stream emits a new list.
        callWithLoading(userService.deleteContactRx(contactId)) {}
    }

    /** Discovering needs the location; without it the panel closes again. */
    fun checkLocationPermissionThenAttechDiscoverContentView() {
        // The request asks at runtime if needed and emits whether the coarse location permission
        // is granted.
        subscriptions.add(rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted ->
            if (granted) {
                view?.attachDiscoverContentView()
            } else {
                view?.stopDiscover()
                view?.showToast(resId = R.string.telratix_location_needed)
            }
        })
    }

    private fun items(contacts: List<Contact>, text: String, key: CONTACTS_SORT_KEY): List<ContactItem> {
        // Case-insensitive substring match on name, company or title; e.g. "acm" matches company
        // "Acme Ltd", while null fields never match.
        val found = contacts.filter { contact ->
            listOf(contact.fullName, contact.company, contact.title).any { it?.contains(text, true) == true }
        }
        val sorted = when (key) {
            // A null metTime sorts as 0, so such contacts come last in the descending order.
            CONTACTS_SORT_KEY.DATE -> found.sortedByDescending { it.metTime ?: 0 }
            CONTACTS_SORT_KEY.NAME -> found.sortedBy { it.fullName.lowercase() }
            CONTACTS_SORT_KEY.COMPANY -> found.sortedBy { it.company?.lowercase() ?: "\uffff" }
            CONTACTS_SORT_KEY.TITLE -> found.sortedBy { it.title?.lowercase() ?: "\uffff" }
        }
        // externalId becomes the item's id, the value later passed back for taps and deletes.
        return sorted.map { ContactItem(it.externalId, it.fullName, it.fullTitle, it.imageurl) }
    }
}
