/*
 * Turns each Telratix endpoint into a lazy Single. The public methods name the path, the result
 * type and any extra fields. call adds the credential fields from LoginInfo plus App.id and builds
 * the Response<T> type. post sends the form and parses the JSON. addNote alone takes the
 * credentials as separate arguments and parses straight into AddNoteResponse. Fields whose value
 * is null are left out of the request, so optional parameters such as badges or a location are
 * simply absent.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
import com.melvovio.app.utils.App
import com.melvovio.app.utils.Internet
import com.melvovio.app.utils.UrlUtil
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

import java.io.IOException
import java.lang.reflect.Type

import rx.Single

/**
 * The networking calls of the Telratix API (under the app's networking API URL). Each posts the user's
 * credentials (login, hash, currenttimestamp), the app and the event, and gives the answer's envelope; a failed
 * answer becomes an error whose message is the envelope, so TelratixErrorAdapter finds its status and text.
 * The calls run when subscribed, on the subscriber's thread.
 */
class UserApiService(private val context: Context) {

    /**
     * One Gson instance per service, reused for every parse.
     */
    private val gson = Gson()

    /**
     * Goes through post rather than call, so the caller supplies every credential field.
     * previousguid is omitted when lastNoteGuid is null.
     */
    fun addNote(login: String, hash: String, eventId: String, timestamp: Long, appId: Long, userId: String,
                entityType: String, entityId: Long, author: String, title: String, message: String,
                lastNoteGuid: String?): Single<AddNoteResponse> =
            post("networking/note/add", AddNoteResponse::class.java, "login" to login, "hash" to hash,
                    "eventid" to eventId, "currenttimestamp" to timestamp, "appid" to appId, "userid" to userId,
                    "entitytype" to entityType, "entityid" to entityId, "author" to author, "title" to title,
                    "message" to message, "previousguid" to lastNoteGuid)

    /**
     * entityType and entityId select whose notes come back; the list arrives as the envelope's
     * data.
     */
    fun getNotes(info: LoginInfo, entityType: String, entityId: Long): Single<Response<List<Note>>> =
            call(info, "networking/notes", listType(Note::class.java), "entitytype" to entityType, "entityid" to entityId)

    fun getContacts(info: LoginInfo): Single<Response<List<Contact>>> =
            call(info, "networking/contacts", listType(Contact::class.java))

    fun deleteContact(info: LoginInfo, etouchesId: Long): Single<Response<Contact>> =
            call(info, "networking/contact/delete", Contact::class.java, "contact" to etouchesId)

    fun getContactRequests(info: LoginInfo): Single<Response<List<ContactRequest>>> =
            call(info, "networking/requests", listType(ContactRequest::class.java))

    fun acceptContactRequest(info: LoginInfo, requestId: Long): Single<Response<Contact>> =
            call(info, "networking/request/accept", Contact::class.java, "request" to requestId)

    fun rejectContactRequest(info: LoginInfo, requestId: Long): Single<Response<ContactRequest>> =
            call(info, "networking/request/reject", ContactRequest::class.java, "request" to requestId)

    fun getSentRequests(info: LoginInfo): Single<Response<List<SentRequestData>>> =
            call(info, "networking/requests/sent", listType(SentRequestData::class.java))

    /**
     * latitude and longitude are each sent only when not null, so a request without a location
     * carries neither field.
     */
    fun sendContactRequest(info: LoginInfo, etouchesId: Long, latitude: Double?, longitude: Double?): Single<Response<SentRequestData>> =
            call(info, "networking/request/send", SentRequestData::class.java, "to" to etouchesId,
                    "latitude" to latitude, "longitude" to longitude)

    fun getAttendeeConfig(info: LoginInfo): Single<Response<AttendeeConfigData>> =
            call(info, "networking/config", AttendeeConfigData::class.java)

    /**
     * The flag is sent through toString, as true or false.
     */
    fun updateAttendeeConfig(info: LoginInfo, isDiscoverable: Boolean): Single<Response<UpdateAttendeeConfigData>> =
            call(info, "networking/config/update", UpdateAttendeeConfigData::class.java, "discoverable" to isDiscoverable)

    /**
     * The attendees who can be discovered in the event; with badges (Bluetooth addresses, comma-separated) only
     * those whose badge is one of them.
     */
    fun getDiscoverableAttendees(info: LoginInfo, badges: String?): Single<Response<List<DiscoveredAttendee>>> =
            call(info, "networking/discoverable", listType(DiscoveredAttendee::class.java), "badges" to badges)

    fun getInterests(info: LoginInfo, etouchesId: Long): Single<Response<List<Interest>>> =
            call(info, "networking/interests", listType(Interest::class.java), "registrant" to etouchesId)

    fun addInterest(info: LoginInfo, name: String): Single<Response<Interest>> =
            call(info, "networking/interest/add", Interest::class.java, "name" to name)

    fun deleteInterest(info: LoginInfo, interestId: Long): Single<Response<Interest>> =
            call(info, "networking/interest/delete", Interest::class.java, "interest" to interestId)

    fun getStatus(info: LoginInfo, etouchesId: Long): Single<Response<StatusData>> =
            call(info, "networking/status", StatusData::class.java, "registrant" to etouchesId)

    fun updateStatus(info: LoginInfo, status: String): Single<Response<StatusData>> =
            call(info, "networking/status/update", StatusData::class.java, "status" to status)

    /** The contacts the badge collected at the event (badges that were tapped to it). */
    fun getBadgeContacts(info: LoginInfo, address: String): Single<Response<List<Contact>>> =
            call(info, "networking/badge/contacts", listType(Contact::class.java), "badge" to address)

    /** Links the badge to the user. */
    fun syncBadge(info: LoginInfo, address: String): Single<Response<Badge>> =
            call(info, "networking/badge/sync", Badge::class.java, "badge" to address)

    /**
     * Builds List<type> at run time so Gson can parse a generic list, e.g. List<Note> for
     * getNotes.
     */
    private fun listType(type: Type): Type = TypeToken.getParameterized(List::class.java, type).type

    /**
     * The credential pairs come first and the endpoint's own pairs after. dataType is wrapped as
     * Response<dataType>, e.g. Response<List<Contact>> for getContacts. The unchecked T has to
     * match dataType, which each public method keeps.
     */
    private fun <T> call(info: LoginInfo, path: String, dataType: Type, vararg params: Pair<String, Any?>): Single<Response<T>> =
            post(path, TypeToken.getParameterized(Response::class.java, dataType).type, "login" to info.login,
                    "hash" to info.hash, "eventid" to info.eventId, "currenttimestamp" to info.timestamp,
                    "appid" to App.id, "userid" to info.userId, *params)

    /**
     * fromCallable defers the request until subscription and turns any exception thrown inside
     * into the Single's error.
     */
    private fun <R> post(path: String, type: Type, vararg params: Pair<String, Any?>): Single<R> = Single.fromCallable {
        // Drops null values and sends the rest in their toString form, e.g. a Long 42 as 42.
        val fields = params.filter { it.second != null }.map<Pair<String, Any?>, NameValuePair> { BasicNameValuePair(it.first, it.second.toString()) }
        val answer = Internet.request(UrlUtil.networkingApiUrl(context) + path, fields, context)
        // An empty body counts as a failure, because it has no status to read.
        if (answer.isEmpty()) {
            throw IOException("No answer from the server for $path")
        }
        // Success means a top-level status of "200"; a missing status or any other value throws
        // with the raw body as the message. A body that is not a JSON object throws from the
        // parser instead.
        if (JsonParser.parseString(answer).asJsonObject.get("status")?.asString != "200") {
            throw IOException(answer)
        }
        // Parses the whole body, envelope included, into the requested type.
        gson.fromJson<R>(answer, type)
    }
}
