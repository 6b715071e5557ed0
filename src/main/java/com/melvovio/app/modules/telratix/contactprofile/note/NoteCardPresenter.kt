/*
 * Subscribes to the contact's stored notes and shows the last one, then, only when the view
 * reports internet, runs a server update of those notes behind the card's own loading view and
 * toasts any failure. Both subscriptions end when the view detaches.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The card of the user's note on the contact (by etouches id): the newest stored note, which follows every change,
 * and the notes fetched anew when online. A tap opens the note for editing.
 */
class NoteCardPresenter(private val contactId: Long, userService: UserService) : BasePresenter<NoteCardView>(userService) {

    fun loadData() {
        subscriptions.add(userService.getNotesByContactEtouchesIdFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { notes ->
                    val note = notes.lastOrNull()
                    // lastOrNull gives null for an empty list; the text is then cleared before the
                    // empty state shows, so no earlier note stays on screen.
                    if (note == null) {
                        view?.setNote("")
                        view?.showNoDataView()
                    } else {
                        view?.hideNoDataView()
                        view?.setNote(note.message)
                    }
                })
        // Compared to true, so with no view attached the null result skips the update just as
        // being offline does.
        if (view?.haveInternet() == true) {
            view?.showLoadingView()
            // Its emitted value is unused; success and failure both only hide the loading view,
            // and failure adds a toast.
            subscriptions.add(userService.updateNotesOfContactRx(contactId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view?.hideLoadingView()
                    }, { error ->
                        Timber.e(error)
                        view?.hideLoadingView()
                        view?.showToast(Error2Message.convertMessage(error))
                    }))
        }
    }

    fun onCardClick() {
        view?.openNoteEditDialog(contactId)
    }
}
