/*
 * bindLayoutWithDb joins four database streams (attendees, contacts, sent requests and interests)
 * and rebuilds the filtered item list whenever any of them emits. It keeps the result in items for
 * the index-based actions. sendRequestAsync and goToContactProfile look up their attendee in that
 * list by index, so they act on whatever list the view was last given. onLastItemSelected only
 * writes fresh attendees to the database and never touches the view itself.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import android.Manifest
import android.location.Location

import com.melvovio.app.modules.telratix.base.presenter.LoadingPresenter
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.loopdmodules.util.LocationGetter

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func4
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The profiles of the discovered attendees that match the keyword, in the order the discover page lists them,
 * starting at the one the user picked. From a profile the user sends a contact request (telling where they met,
 * when the location is known) or goes to the contact.
 */
class DiscoveredProfilesPresenter(private val keyword: String,
                                  private val initPosition: Int,
                                  userService: UserService,
                                  private val rxPermissions: RxPermissions) : LoadingPresenter<DiscoveredProfilesView>(userService) {

    /**
     * The last list sent to the view; it stays empty until the first combined emission.
     */
    private var items: List<DiscoveredAttendeeItem> = emptyList()

    fun bindLayoutWithDb() {
        // combineLatest waits until all four sources have emitted at least once, then recomputes
        // on every later emission from any of them.
        subscriptions.add(Observable.combineLatest(userService.discoveredAttendeesFromDbRx, userService.contactsFromDbRx,
                userService.sentRequestsFromDbRx, userService.interestsFromDbRx,
                Func4 { attendees: List<DiscoveredAttendee>, contacts: List<Contact>, sentRequests: List<SentRequest>, interests: List<Interest> ->
                    items(attendees, contacts, sentRequests, interests)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { items ->
                    val first = this.items.isEmpty()
                    this.items = items
                    view?.setData(items)
                    // initPosition is applied whenever the previous list was empty. So if the
                    // first result is empty, the next non-empty result still jumps to the start
                    // position.
                    if (first) {
                        view?.setCurrentPosition(initPosition)
                    }
                })
    }

    /** At the last profile, fetches the event's discoverable attendees anew, so those who came since show too. */
    fun onLastItemSelected(position: Int) {
        // first() takes a single settings value, and when discover-by-event is off the chain
        // completes without fetching. Otherwise the fetched attendees are written to the database
        // on the io scheduler, and errors are only logged.
        subscriptions.add(userService.userLocalSettingsRx.first()
                .filter { it.isDiscoverByEvent }
                .flatMap { userService.discoverableAttendeesRx.toObservable() }
                .subscribeOn(Schedulers.io())
                .subscribe({ userService.updateDiscoveredAttendeesToDb(it) }, { Timber.e(it) }))
    }

    fun sendRequestAsync(index: Int) {
        // An index outside the list, or an attendee without an id, returns before the loading view
        // appears.
        val id = items.getOrNull(index)?.id ?: return
        view?.showLoadingView()
        // A refused location permission still sends the request, only without a location.
        subscriptions.add(rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe { granted ->
            if (granted) {
                view?.getDeviceLocation(LocationGetter.LocationResult { sendRequest(id, it) })
            } else {
                sendRequest(id, null)
            }
        })
    }

    fun goToContactProfile(index: Int) {
        // Does nothing for an out-of-range index or a missing id.
        items.getOrNull(index)?.id?.let { view?.navigateToContactProfilePage(it) }
    }

    private fun sendRequest(id: Long, location: Location?) {
        callWithLoading(userService.sendContactRequestRx(id, location)) { view?.showToast(resId = R.string.telratix_request_sent) }
    }

    /** As the discover page lists them: name, company or title hold the keyword, or an interest starts with it. */
    private fun items(attendees: List<DiscoveredAttendee>, contacts: List<Contact>, sentRequests: List<SentRequest>,
                      interests: List<Interest>): List<DiscoveredAttendeeItem> {
        // Contacts are matched to items by externalId, and sent requests by
        // getEtouchesAttendeeIdTo, each compared against the item id.
        val contactIds = contacts.map { it.externalId }
        val requestedIds = sentRequests.map { it.getEtouchesAttendeeIdTo() }
        // Keyword matching ignores case. Name, company and title match anywhere, but interests
        // match only at the start: "and" matches the title "Brand manager" and the interest
        // "Android", but not the interest "Sandbox". The lambda also fills each item's fields,
        // including for items the filter drops.
        return DiscoveredAttendeeItem.convertFromDiscoveredAttendees(attendees).filter { item ->
            val theirs = interests.filter { it.registrantExternalIdInLong == item.id }
            // firstInterest is the first of the attendee's interests in the order the interests
            // stream delivers them.
            item.interests = theirs.map { it.name }
            item.firstInterest = theirs.firstOrNull()?.name
            item.inContacts = contactIds.contains(item.id)
            // An item counts as requested only when it is not already a contact and its id is
            // non-null and present among the sent requests.
            item.requestSent = !item.inContacts && item.id?.let { requestedIds.contains(it) } == true
            (keyword != " " && listOf(item.fullName, item.company, item.title).any { it?.contains(keyword, true) == true })
                    || theirs.any { it.name.startsWith(keyword, true) }
        }
    }
}
