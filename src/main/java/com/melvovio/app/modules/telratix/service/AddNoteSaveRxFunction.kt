/*
 * Builds an Rx function that, given login credentials, posts a note about a stored contact and
 * then runs a success action. The contact and its latest note are read from the local database
 * synchronously inside invoke, before the returned Single is subscribed. The request and the
 * success handling both run on the computation scheduler.
 */
package com.melvovio.app.modules.telratix.service

import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.api.model.LoginInfo
import com.melvovio.app.utils.App

import rx.Single
import rx.schedulers.Schedulers

internal class AddNoteSaveRxFunction(val userService: UserService,
                                     private val contactId: Long,
                                     private val title: String,
                                     private val  message: String): Function1<LoginInfo, Single<AddNoteResponse>> {

    override fun invoke(it: LoginInfo): Single<AddNoteResponse> {
        val contact = userService.getContactByEtouchesIdFromDb(contactId)

        val attendeeId = contact.id

        // last(null) yields null when the contact has no stored notes, so the request then carries
        // a null previous-note GUID.
        val lastNote = userService.getNotesByContactEtouchesIdFromDb(contactId).last(null)
        val lastNoteGUID = lastNote?.guid

        return userService.userApiService
                .addNote(it.login,
                        it.hash,
                        it.eventId,
                        it.timestamp,
                        App.id.toLong(),
                        it.userId,
                        "attendees",
                        contact.id,
                        it.login,
                        title,
                        message,
                        lastNoteGUID)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .doOnSuccess(AddNoteSaveSuccessAction(this, attendeeId))
    }
}
