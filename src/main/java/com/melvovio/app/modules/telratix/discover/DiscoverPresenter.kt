/*
 * Drives a discover screen that lists attendees found either through the event or through nearby
 * Bluetooth badges. bindLayoutWithDb joins four database streams with debounced search text,
 * filters and marks the items, and pushes them to the view; changes to the local settings pick the
 * discovery mode. discoverByEvent saves fetched attendees to the database and does not hand them
 * to the view itself, while discoverByBadges ranges beacons for a fixed window. doIfNotLoading
 * drops user actions while the view's loading indicator shows. attachView starts the service and
 * registers the ranging listener, and detachView releases both and cancels the stored
 * subscriptions.
 */
package com.melvovio.app.modules.telratix.discover

import android.Manifest
import android.content.Context
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.api.model.resultdata.UpdateAttendeeConfigData
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func5
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import timber.log.Timber

class DiscoverPresenter(private val userService: UserService,
                        private val rxPermissions: RxPermissions,
                        private val beaconManager: BeaconManager) : MvpBasePresenter<DiscoverView>(), RangingListener {
    /**
     * Handles are kept so detachView can cancel work that is still running when the view goes
     * away.
     */
    private var loadDataSubscription: Subscription? = null
    private var discoverByBadgesSubscription: Subscription? = null
    private var discoverableAttendeesSubscription: Subscription? = null
    private var discoveredUsersFromDbSubscription: Subscription? = null
    private var discoveredUsersSubscription: Subscription? = null
    private var updateDiscoverableSubscription: Subscription? = null
    private var getCurrentUserFromDbSubscription: Subscription? = null
    private var getUserLocalSettingsFromDbSubscription: Subscription? = null

    /**
     * Filled by onBeaconDiscovered during a ranging window and cleared when each badge scan
     * starts, so it never mixes two scans; as a HashSet it collapses repeated reports of equal
     * beacons.
     */
    private val discoveredBadges = HashSet<Beacon>()

    fun bindLayoutWithDb(context: Context?) {
        // doOnNext runs for every emission, the first one included, so the distance control and
        // isDiscoverByEvent match the stored setting at once. skip(1) then keeps that first value
        // from starting a discovery. For emissions event=true then event=false, the first only
        // updates the view; the second also runs discoverByBadges.
        val userLocalSettingsObservable = userService.userLocalSettingsRx
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({ userLocalSettings ->
                    view?.setDistance(userLocalSettings.isDiscoverByEvent)
                    isDiscoverByEvent = userLocalSettings.isDiscoverByEvent
                })
                .skip(1)

        // A discovery starts only on a later settings change, and only when no loading indicator
        // is showing.
        getUserLocalSettingsFromDbSubscription = userLocalSettingsObservable.subscribe({ userLocalSettings ->
            if (userLocalSettings.isDiscoverByEvent) {
                doIfNotLoading { discoverByEvent() }
            } else {
                doIfNotLoading { discoverByBadges() }
            }
        })

        val discoveredUsersFromDbObservable = userService.discoveredAttendeesFromDbRx
        val contactsFromDbObservable = userService.contactsFromDbRx
        val sentRequestsFromDbObservable = userService.sentRequestsFromDbRx
        val interestsFromDbObservable = userService.interestsFromDbRx

        // The visited set is read once here and carried into every CombineData built by this
        // binding.
        val visitedUsersFromCache = userService.getVisitedUsers(context)
        // startWith("") is needed because combineLatest emits nothing until every source has
        // emitted once; without it the list stays empty until the user types. The 100 ms debounce
        // folds fast typing into one filter pass.
        val onSearchTextChanged = onSearchTextChangedSubject
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith("")
                .doOnNext({ text -> keyword = text })

        val combineFunc = Func5 { discoveredAttendees: List<DiscoveredAttendee>,
                                  contacts: List<Contact>,
                                  sentRequests: List<SentRequest>,
                                  interests: List<Interest>,
                                  searchText: String ->
            CombineData(discoveredAttendees, contacts, sentRequests, interests, searchText, visitedUsersFromCache)
        }
        // After each source has emitted once, any new value from any source rebuilds the whole
        // item list.
        val combinedDataObservable = Observable.combineLatest(
                discoveredUsersFromDbObservable,
                contactsFromDbObservable,
                sentRequestsFromDbObservable,
                interestsFromDbObservable,
                onSearchTextChanged,
                combineFunc)

        // observeOn comes before map, so the filtering and marking below run on the main thread.
        discoveredUsersFromDbSubscription = combinedDataObservable
                .observeOn(AndroidSchedulers.mainThread())
                .map({ data ->
                    val attendees = data.discoveredAttendees
                    val contacts = data.contacts
                    val sentRequests = data.sentRequests
                    val interests = data.interests
                    val text = data.searchText

                    // Filtering happens first, so only the matching items get interests, contact
                    // and read state.
                    val discoveredUserItems = filterListBySearchText(
                            DiscoveredAttendeeItem.convertFromDiscoveredAttendees(attendees), interests, text)

                    // Interests belong to an item when registrantExternalIdInLong equals its id.
                    // For interests "Java" and "Kotlin", interestCount is 2 and firstInterest is
                    // "Java"; with none, firstInterest is null.
                    discoveredUserItems.forEach({ discoveredUserItem ->
                        val filteredInterests = interests.filter { interest -> interest.registrantExternalIdInLong == discoveredUserItem.id }
                        discoveredUserItem.interestCount = filteredInterests.size
                        discoveredUserItem.interests = filteredInterests.map { interest -> interest.name }
                        discoveredUserItem.firstInterest = if (filteredInterests.size > 0) filteredInterests.get(0).name else null

                        // A contact takes precedence: requestSent is checked only for items that
                        // are not contacts, so at most one of the two flags is set.
                        val contactExternalIds = contacts.map { contact -> contact.externalId }
                        if (contactExternalIds.contains(discoveredUserItem.id)) {
                            discoveredUserItem.inContacts = true
                        } else {
                            val sentRequestToThisUserId = sentRequests.map { sentRequest -> sentRequest.getEtouchesAttendeeIdTo() }
                            // The id must be non-null here; a null id throws.
                            if (sentRequestToThisUserId.contains(discoveredUserItem.id!!)) {
                                discoveredUserItem.requestSent = true
                            }
                        }


                        if (context != null) {
                            // The visited set holds ids as strings, so the Long id is compared
                            // through toString. Without a context, read keeps its default.
                            discoveredUserItem.read = data.visitedUsers.contains(discoveredUserItem.id.toString())
                        }
                    })

                    discoveredUserItems
                })
                .subscribe { items ->
                    if (items.isEmpty()) {
                        if (isDiscoverByEvent) {
                            view?.showNoDataEventView()
                        } else {
                            view?.showNoDataNearbyView()
                        }
                    } else {
                        view?.hideNoDataView()
                    }

                    view?.setData(items)
                }
    }

    /**
     * The text reaches the list only after the 100 ms debounce in bindLayoutWithDb.
     */
    fun filterDiscoveredAttendees(searchText: String) {
        onSearchTextChangedSubject.onNext(searchText)
    }

    private fun filterListBySearchText(list: List<DiscoveredAttendeeItem>, interests: List<Interest>, text: String): List<DiscoveredAttendeeItem> = list
            .filter { userItem -> isFitSearchText(userItem, interests, text) }

    /**
     * Name, company and title match by case-insensitive substring, and interests match by
     * case-insensitive prefix. "lin" matches the name "Colin" but not the interest "Kotlin", while
     * "kot" matches that interest. Empty text is contained in every fullName, so all items pass.
     * fullName must be non-null.
     */
    private fun isFitSearchText(userItem: DiscoveredAttendeeItem, interests: List<Interest>?, text: String): Boolean {
        var result = false

        // A single space is not matched against name, company or title
        if (text != " ") {
            if (userItem.fullName!!.toLowerCase().contains(text.toLowerCase())) {
                result = true
            } else if (userItem.company != null && userItem.company!!.toLowerCase().contains(text.toLowerCase())) {
                result = true
            } else if (userItem.title != null && userItem.title!!.toLowerCase().contains(text.toLowerCase())) {
                result = true
            }
        }

        // A single space still gets through to this check, so it can match an interest whose name
        // starts with a space.
        if (interests != null) {
            if (interests.any { interest ->
                userItem.id == interest.registrantExternalIdInLong
                && interest.name.startsWith(text, true)
            }) {
                result = true
            }
        }

        return result
    }

    /**
     * Refreshes the stored sent requests and reads the attendee config together. The privacy
     * switch shows the opposite of isDiscoverable. If either call fails, the zip fails and a toast
     * is shown.
     */
    fun loadData() {
        view?.showLoadingView()

        val updateSentRequestsObservable = userService.sentRequestsCleanAndSaveRx
                .map { response -> response.data }

        val currentAttendeeConfigObservable = userService.currentAttendeeConfigRx

        // Both calls are subscribed on the computation scheduler and their result is delivered on
        // the main thread before it touches the view.
        loadDataSubscription = Single.zip(updateSentRequestsObservable, currentAttendeeConfigObservable) { sentRequests, attendeeConfig ->
                    Pair(sentRequests, attendeeConfig)
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Pair<List<SentRequestData>, AttendeeConfigData>>() {
                    override fun onSuccess(value: Pair<List<SentRequestData>, AttendeeConfigData>) {
                        val attendeeConfig = value.second
                        view?.setPrivacy(!attendeeConfig.isDiscoverable)
                        view?.dismissLoadingView()
                    }

                    override fun onError(error: Throwable) {
                        Timber.d(error)
                        view?.dismissLoadingView()
                        view?.showToast(Error2Message.convertMessage(error))
                    }
                })
    }

    /**
     * The last debounced search text, passed with the clicked position when navigating to profile
     * pages.
     */
    private var keyword = ""
    private val onSearchTextChangedSubject = PublishSubject.create<String>()

    /**
     * Stays true until the settings stream first emits.
     */
    private var isDiscoverByEvent = true

    /**
     * On success the attendees are only written through updateDiscoveredAttendeesToDb. The view's
     * list is refreshed by the database stream in bindLayoutWithDb, not by this method.
     */
    fun discoverByEvent() {
        doIfNotLoading {
            view?.showLoadingView()

            discoverableAttendeesSubscription = userService.discoverableAttendeesRx
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleSubscriber<List<DiscoveredAttendee>>() {
                        override fun onSuccess(data: List<DiscoveredAttendee>) {
                            userService.updateDiscoveredAttendeesToDb(data)

                            Timber.d("getAttendeesExcludeCurrentUser size: " + data.size)

                            view?.dismissLoadingView()
                        }

                        override fun onError(error: Throwable) {
                            Timber.e(error)
                            view?.showToast(Error2Message.convertMessage(error))
                            view?.dismissLoadingView()
                        }
                    })
        }
    }

    /**
     * There are three cases. Without Bluetooth, a toast shows and the setting falls back to event
     * discovery. If Bluetooth is off, the user is asked to turn it on: yes calls this method
     * again, no falls back to event discovery. If Bluetooth is on, coarse location permission is
     * requested before ranging for BADGE_SCANNING_DURATION.
     */
    fun discoverByBadges() {
        if (!beaconManager.hasBluetooth()) {
            view?.showToast(null, R.string.error_bluetooth_not_supported)
            updateDiscoverDistance(true)
        } else if (!beaconManager.isBluetoothEnabled()) {
            view?.requestEnableBluetooth {
                if (it) {
                    discoverByBadges()
                } else {
                    updateDiscoverDistance(true)
                    view?.dismissLoadingView()
                }
            }
        } else {
            view?.showLoadingView()
            checkCoarseLocationPermission { granted ->
                if (granted) {
                    // Collect nearby badges for a fixed period of time
                    discoveredBadges.clear()
                    beaconManager.startRanging()
                    // The previous timer is cancelled so a scan started earlier cannot stop this
                    // ranging before its own window ends.
                    discoverByBadgesSubscription?.unsubscribe()
                    discoverByBadgesSubscription = Observable.timer(BADGE_SCANNING_DURATION, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                // Runs once, BADGE_SCANNING_DURATION after the scan starts.
                                beaconManager.stopRanging()
                                view?.dismissLoadingView()
                            }
                } else {
                    updateDiscoverDistance(true)
                    view?.dismissLoadingView()
                }
            }
        }
    }

    /**
     * On success the privacy switch shows the opposite of the requested value. On failure it is
     * left unchanged and a toast is shown.
     */
    fun updateDiscoverable(isDiscoverable: Boolean) {
        view?.showLoadingView()

        updateDiscoverableSubscription = userService.updateDiscoverableRx(isDiscoverable)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Response<UpdateAttendeeConfigData>>() {
                    override fun onSuccess(value: Response<UpdateAttendeeConfigData>) {
                        view?.setPrivacy(!isDiscoverable)
                        view?.dismissLoadingView()
                    }

                    override fun onError(error: Throwable) {
                        Timber.d(error)
                        view?.dismissLoadingView()
                        view?.showToast(Error2Message.convertMessage(error))
                    }
                })
    }

    /**
     * discoverByBadges calls this with true to fall back to event discovery when Bluetooth or the
     * permission is not available.
     */
    fun updateDiscoverDistance(isDiscoverByEvent: Boolean) {
        userService.updateDiscoverDistance(isDiscoverByEvent)
    }

    /**
     * The id is stored as visited only when it is non-null, and navigation still happens either
     * way. Clicks are ignored while loading.
     */
    fun onDiscoveredUserItemClick(context: Context, position: Int, id: Long?) {
        doIfNotLoading {
            id?.let {
                userService.storeVisitedUserId(context, it)
            }

            view?.navigateToDiscoveredProfilesPage(keyword, position)
        }
    }

    fun onDiscoveredUserItemClick(position: Int) {
        doIfNotLoading {
            view?.navigateToDiscoveredProfilesPage(keyword, position)
        }
    }

    /**
     * The callback runs when the permission result is emitted; this subscription is not kept in a
     * field.
     */
    private fun checkCoarseLocationPermission(task: (Boolean) -> Unit) {
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { granted -> task(granted) }
    }

    /**
     * userService and beaconManager are released here, matching init and setRangingListener in
     * attachView.
     */
    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)

        userService.release()

        beaconManager.release()

        loadDataSubscription?.unsubscribe()
        discoveredUsersFromDbSubscription?.unsubscribe()
        discoveredUsersSubscription?.unsubscribe()
        discoverableAttendeesSubscription?.unsubscribe()
        updateDiscoverableSubscription?.unsubscribe()
        getCurrentUserFromDbSubscription?.unsubscribe()
        discoverByBadgesSubscription?.unsubscribe()
        getUserLocalSettingsFromDbSubscription?.unsubscribe()
    }

    /**
     * The service is initialised before this presenter is registered for beacon callbacks.
     */
    override fun attachView(view: DiscoverView) {
        super.attachView(view)

        userService.init()

        beaconManager.setRangingListener(this)
    }

    /**
     * Called by beaconManager while ranging runs between startRanging and stopRanging.
     */
    override fun onBeaconDiscovered(beacon: Beacon) {
        discoveredBadges.add(beacon)
    }

    private fun doIfNotLoading(task: () -> Unit) {
        // Comparing with true makes a detached view, where this is null, count as not loading, so
        // the task still runs.
        if (view?.isLoadingViewShowing == true) {
            Timber.d("Is loading... ignore action")
        } else {
            task.invoke()
        }
    }

    /**
     * Bundles one emission from each combined source with the visited set, so the map step gets
     * everything in one value.
     */
    private data class CombineData(var discoveredAttendees: List<DiscoveredAttendee>,
                                   var contacts: List<Contact>,
                                   var sentRequests: List<SentRequest>,
                                   var interests: List<Interest>,
                                   var searchText: String,
                                   var visitedUsers: HashSet<String>)

    companion object {

        /**
         * Badge scans range for 5000 ms, that is five seconds.
         */
        private val BADGE_SCANNING_DURATION: Long = 5000
    }
}
