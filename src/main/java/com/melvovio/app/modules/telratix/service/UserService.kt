/*
 * Sits between the presenters, the server and Realm. The local reads query the Realm opened by
 * init and return RealmResults or their asObservable streams. The Rx server methods get LoginInfo
 * from TcDbService, call UserApiService, unwrap the envelope's data and write it in a transaction.
 * The fetch-all calls for contacts, received requests, sent requests and discovered attendees
 * replace the whole table; single-item actions insert, update or delete matching rows. All Realm
 * access goes through db, so using it before init or after release throws IllegalStateException.
 * Visited profiles are kept in shared preferences, not in Realm.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context
import android.location.Location

import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.api.model.LoginInfo
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.api.model.resultdata.UpdateAttendeeConfigData
import com.melvovio.app.modules.telratix.model.Badge
import com.melvovio.app.modules.telratix.model.ContactRequest
import com.melvovio.app.modules.telratix.model.Note
import com.melvovio.app.modules.telratix.model.UserLocalSettings
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.ContactStatus
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.SentRequest

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults

import java.io.File
import javax.inject.Provider

import rx.Observable
import rx.Single

/**
 * The user's networking data: the copy on the device (Realm), read as streams that emit again whenever it
 * changes, and the server calls that fetch or change it and store what the server answers. Contacts are found by
 * their etouches id (externalId); notes belong to a contact's attendee id (Contact.id).
 * The local data can be used from init() until release().
 */
class UserService(private val context: Context,
                  private val realmProvider: Provider<Realm>,
                  private val tcDbService: TcDbService) {

    /**
     * Public and built here from the service's own context rather than injected.
     */
    val userApiService = UserApiService(context)

    /**
     * The Realm this service owns between init and release; null outside that span.
     */
    private var realm: Realm? = null

    /**
     * Using the Realm before init fails here with this message rather than with a null pointer.
     */
    private val db: Realm
        get() = checkNotNull(realm) { "UserService.init() has not been called" }

    fun init() {
        // A repeated init keeps the open Realm instead of opening another.
        if (realm == null) {
            realm = realmProvider.get()
        }
    }

    fun release() {
        // Closing and then clearing lets release be called twice and lets a later init open a
        // fresh Realm.
        realm?.close()
        realm = null
    }

    val isLoggedIn: Boolean
        get() = tcDbService.isLoggedIn

    val currentEtouchesId: Long?
        get() = tcDbService.currentEtouchesId

    // Local data

    fun getContactByEtouchesIdFromDbRx(id: Long): Observable<Contact?> =
            db.where(Contact::class.java).equalTo("externalId", id).findAll().asObservable().map { it.firstOrNull() }

    /**
     * Throws IllegalStateException when no stored contact has that externalId; the note methods
     * depend on the contact already being stored.
     */
    fun getContactByEtouchesIdFromDb(id: Long): Contact =
            checkNotNull(db.where(Contact::class.java).equalTo("externalId", id).findFirst()) { "No contact $id" }

    /** The contact's notes, oldest first. */
    fun getNotesByContactEtouchesIdFromDb(id: Long): RealmResults<Note> =
            db.where(Note::class.java).equalTo("entityId", getContactByEtouchesIdFromDb(id).id).findAll()

    /**
     * The contact lookup happens once, when this is called, and throws if the contact is missing.
     * The stream then emits the notes now and again on each change.
     */
    fun getNotesByContactEtouchesIdFromDbRx(id: Long): Observable<List<Note>> =
            getNotesByContactEtouchesIdFromDb(id).asObservable().map<List<Note>> { it }

    /**
     * Returns live RealmResults, usable only while the Realm is open and on its thread.
     */
    val contactsFromDb: List<Contact>
        get() = db.where(Contact::class.java).findAll()

    val contactsFromDbRx: Observable<List<Contact>>
        get() = all(Contact::class.java)

    val contactRequestsFromDbRx: Observable<List<ContactRequest>>
        get() = all(ContactRequest::class.java)

    val sentRequestsFromDbRx: Observable<List<SentRequest>>
        get() = all(SentRequest::class.java)

    val interestsFromDbRx: Observable<List<Interest>>
        get() = all(Interest::class.java)

    val discoveredAttendeesFromDbRx: Observable<List<DiscoveredAttendee>>
        get() = all(DiscoveredAttendee::class.java)

    /** The settings, the defaults while none are stored. */
    val userLocalSettingsRx: Observable<UserLocalSettings>
        get() = all(UserLocalSettings::class.java).map { it.firstOrNull() ?: UserLocalSettings() }

    /**
     * The id is matched as text, e.g. 42 as "42".
     */
    fun getStatusOfRegistrantFromDbRx(etouchesId: Long): Observable<ContactStatus?> =
            db.where(ContactStatus::class.java).equalTo("registrantExternalId", etouchesId.toString()).findAll()
                    .asObservable().map { it.firstOrNull() }

    /**
     * Replaces every stored discovered attendee, then writes each attendee's interests in a second
     * transaction. Stored interests are added or updated there, never cleared.
     */
    fun updateDiscoveredAttendeesToDb(attendees: List<DiscoveredAttendee>) {
        replaceAll(DiscoveredAttendee::class.java, attendees)
        write { realm -> attendees.forEach { attendee -> attendee.interests?.forEach { realm.copyToRealmOrUpdate(it) } } }
    }

    fun updateDiscoverDistance(isDiscoverByEvent: Boolean) {
        // A new UserLocalSettings has id 0, so each call overwrites the same single row.
        write { it.copyToRealmOrUpdate(UserLocalSettings(isDiscoverByEvent = isDiscoverByEvent)) }
    }

    fun storeNote(note: Note) {
        write { it.copyToRealmOrUpdate(note) }
    }

    /** The ids of the discovered attendees whose profiles the user has opened. */
    fun getVisitedUsers(context: Context?): HashSet<String> =
            HashSet(context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)?.getStringSet(VISITED_USERS, null) ?: emptySet())

    /**
     * getVisitedUsers returns a new HashSet, so adding to it leaves the preference's own set
     * untouched until the new set is put. apply() writes in the background.
     */
    fun storeVisitedUserId(context: Context, id: Long) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putStringSet(VISITED_USERS, getVisitedUsers(context).apply { add(id.toString()) }).apply()
    }

    /** Writes the stored contacts to a CSV file (name, title, company, e-mail, phone) and gives it. */
    fun writeContactsCsv(): File {
        // The same cache file is overwritten on each call.
        val file = File(context.cacheDir, "contacts.csv")
        // Each field is quoted with inner quotes doubled, and a null becomes empty: He said "hi"
        // becomes "He said ""hi""". Every row ends with CRLF, the last one too.
        file.writeText((listOf(CSV_HEADER) + contactsFromDb.map { contact ->
            listOf(contact.fullName, contact.title, contact.company, contact.email, contact.phonenr)
                    .joinToString(",") { "\"" + (it ?: "").replace("\"", "\"\"") + "\"" }
        }).joinToString("\r\n", postfix = "\r\n"))
        return file
    }

    // Server calls; each stores what the server answers

    val sentRequestsCleanAndSaveRx: Single<Response<List<SentRequestData>>>
        get() = tcDbService.loginInfoRx.flatMap { userApiService.getSentRequests(it) }
                .doOnSuccess { response -> replaceAll(SentRequest::class.java, response.data.map { sentRequest(it) }) }

    /**
     * Nothing is stored; only the envelope's data is returned.
     */
    val currentAttendeeConfigRx: Single<AttendeeConfigData>
        get() = withLogin { userApiService.getAttendeeConfig(it) }

    /**
     * Passes no badges, so the request carries no badges field; nothing is stored here, the
     * discover panel stores the result.
     */
    val discoverableAttendeesRx: Single<List<DiscoveredAttendee>>
        get() = withLogin { userApiService.getDiscoverableAttendees(it, null) }

    /**
     * The addresses are comma-joined, e.g. A and B become A,B.
     */
    fun discoverableAttendeesByBadgesRx(addresses: Collection<String>): Single<List<DiscoveredAttendee>> =
            withLogin { userApiService.getDiscoverableAttendees(it, addresses.joinToString(",")) }

    /**
     * Returns the whole envelope and stores nothing.
     */
    fun updateDiscoverableRx(isDiscoverable: Boolean): Single<Response<UpdateAttendeeConfigData>> =
            tcDbService.loginInfoRx.flatMap { userApiService.updateAttendeeConfig(it, isDiscoverable) }

    val updateContactsToDbRx: Single<List<Contact>>
        get() = withLogin { userApiService.getContacts(it) }.doOnSuccess { replaceAll(Contact::class.java, it) }

    val updateContactRequestsToDbRx: Single<List<ContactRequest>>
        get() = withLogin { userApiService.getContactRequests(it) }.doOnSuccess { replaceAll(ContactRequest::class.java, it) }

    /** Accepts the request; the sender becomes a contact. */
    fun acceptContactRequestRx(requestId: Long): Single<Contact> =
            withLogin { userApiService.acceptContactRequest(it, requestId) }.doOnSuccess { contact ->
                write { realm ->
                    realm.copyToRealmOrUpdate(contact)
                    // Runs in the same transaction as the insert, so the new contact and the
                    // removed request change together.
                    realm.where(ContactRequest::class.java).equalTo("id", requestId).findAll().deleteAllFromRealm()
                }
            }

    fun rejectContactRequestRx(requestId: Long): Single<ContactRequest> =
            withLogin { userApiService.rejectContactRequest(it, requestId) }.doOnSuccess {
                write { realm -> realm.where(ContactRequest::class.java).equalTo("id", requestId).findAll().deleteAllFromRealm() }
            }

    fun deleteContactRx(etouchesId: Long): Single<Contact> =
            withLogin { userApiService.deleteContact(it, etouchesId) }.doOnSuccess {
                // The local row is deleted only after the server call succeeds.
                write { realm -> realm.where(Contact::class.java).equalTo("externalId", etouchesId).findAll().deleteAllFromRealm() }
            }

    /** Asks the attendee to become a contact, telling where the user is (when known). */
    fun sendContactRequestRx(etouchesId: Long, location: Location?): Single<SentRequestData> =
            withLogin { userApiService.sendContactRequest(it, etouchesId, location?.latitude, location?.longitude) }
                    .doOnSuccess { sent -> write { it.copyToRealmOrUpdate(sentRequest(sent)) } }

    /** The registrant's interests from the server, in place of the stored ones. */
    fun updateInterestsOfRegistrantRx(etouchesId: Long): Single<List<Interest>> =
            withLogin { userApiService.getInterests(it, etouchesId) }.doOnSuccess { interests ->
                write { realm ->
                    realm.where(Interest::class.java).equalTo("registrantExternalId", etouchesId.toString()).findAll().deleteAllFromRealm()
                    // Old interests of this registrant were deleted first in the same transaction,
                    // so interests dropped on the server disappear locally.
                    interests.forEach { realm.copyToRealmOrUpdate(it) }
                }
            }

    /** Adds an interest of the user's. */
    fun addInterestRx(name: String): Single<Interest> =
            withLogin { userApiService.addInterest(it, name) }.doOnSuccess { interest -> write { it.copyToRealmOrUpdate(interest) } }

    fun deleteInterestRx(interestId: Long): Single<Interest> =
            withLogin { userApiService.deleteInterest(it, interestId) }.doOnSuccess {
                write { realm -> realm.where(Interest::class.java).equalTo("id", interestId).findAll().deleteAllFromRealm() }
            }

    /**
     * The answer is handed to GetStatusTransaction inside a Realm transaction.
     */
    fun updateStatusOfRegistrantRx(etouchesId: Long): Single<StatusData> =
            withLogin { userApiService.getStatus(it, etouchesId) }.doOnSuccess { db.executeTransaction(GetStatusTransaction(it)) }

    /** Changes the user's own status. */
    fun updateStatusRx(status: String): Single<StatusData> =
            withLogin { userApiService.updateStatus(it, status) }.doOnSuccess { db.executeTransaction(GetStatusTransaction(it)) }

    /** The contact's notes from the server, in place of the stored ones. */
    fun updateNotesOfContactRx(etouchesId: Long): Single<List<Note>> {
        // The lookup runs now, not on subscription, and throws if the contact isn't stored. The
        // contact's attendee id, not its etouches id, keys its notes.
        val attendeeId = getContactByEtouchesIdFromDb(etouchesId).id
        return withLogin { userApiService.getNotes(it, NOTE_ENTITY_TYPE, attendeeId) }.doOnSuccess { notes ->
            write { realm ->
                realm.where(Note::class.java).equalTo("entityId", attendeeId).findAll().deleteAllFromRealm()
                // Each note is tagged with the attendee id before storing, since the local note
                // queries filter on entityId.
                notes.forEach { realm.copyToRealmOrUpdate(it.apply { entityId = attendeeId }) }
            }
        }
    }

    /** Saves a new note on the contact, in place of the newest one. */
    fun addNoteRx(etouchesId: Long, title: String, message: String): Single<AddNoteResponse> =
            tcDbService.loginInfoRx.flatMap { AddNoteSaveRxFunction(this, etouchesId, title, message)(it) }

    /** The contacts the badge collected, added to the stored ones. */
    fun downloadBadgeContactsRx(address: String): Single<List<Contact>> =
            withLogin { userApiService.getBadgeContacts(it, address) }.doOnSuccess { contacts ->
                write { realm -> contacts.forEach { realm.copyToRealmOrUpdate(it) } }
            }

    /** Links the badge to the user; it is kept as the user's badge. */
    fun syncBadgeRx(address: String): Single<Badge> =
            withLogin { userApiService.syncBadge(it, address) }.doOnSuccess { replaceAll(Badge::class.java, listOf(it)) }

    /**
     * Fetches fresh credentials on each subscription, runs the call and returns only the
     * envelope's data. A login or network failure passes through as the Single's error.
     */
    private fun <T> withLogin(call: (LoginInfo) -> Single<Response<T>>): Single<T> =
            tcDbService.loginInfoRx.flatMap { call(it) }.map { it.data }

    /**
     * asObservable emits the current results and again after each change.
     */
    private fun <E : RealmObject> all(type: Class<E>): Observable<List<E>> =
            db.where(type).findAll().asObservable().map<List<E>> { it }

    private fun write(transaction: (Realm) -> Unit) {
        // Each write is one Realm transaction; an exception thrown inside cancels it.
        db.executeTransaction { transaction(it) }
    }

    /**
     * The delete and the inserts commit together, so the table changes in one step. An empty rows
     * list leaves the table empty.
     */
    private fun <E : RealmObject> replaceAll(type: Class<E>, rows: List<E>) {
        write { realm ->
            realm.where(type).findAll().deleteAllFromRealm()
            rows.forEach { realm.copyToRealmOrUpdate(it) }
        }
    }

    /**
     * Builds a SentRequest from the server's answer, keeping only the id and etouchesAttendeeIdTo.
     */
    private fun sentRequest(data: SentRequestData) = SentRequest().apply {
        id = data.id
        etouchesAttendeeIdTo = data.etouchesAttendeeIdTo
    }

    companion object {
        /**
         * PREFERENCES and VISITED_USERS name the shared-preferences file and the key that hold the
         * visited ids.
         */
        private const val PREFERENCES = "telratix_networking"
        private const val VISITED_USERS = "visited_users"
        private const val NOTE_ENTITY_TYPE = "attendees"
        /**
         * The column headings, quoted like each data field.
         */
        private const val CSV_HEADER = "\"Name\",\"Title\",\"Company\",\"E-mail\",\"Phone\""
    }
}
