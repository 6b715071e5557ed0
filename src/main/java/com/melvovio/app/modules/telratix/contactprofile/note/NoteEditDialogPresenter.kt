package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R
import com.telratix.loopdmodules.error2message.Error2Message

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Edits the user's note on the contact (by etouches id): shows the newest note and saves the text as the new one
 * (titled with the contact's name), then closes. An empty text is not saved.
 */
class NoteEditDialogPresenter(private val contactId: Long, userService: UserService) : BasePresenter<NoteEditDialogView>(userService) {

    fun bindLayoutWithDb() {
        userService.getNotesByContactEtouchesIdFromDb(contactId).last(null)?.let { view?.setNote(it.message) }
    }

    fun updateNote(text: String) {
        if (text.isBlank()) {
            view?.showToast(resId = R.string.telratix_note_empty)
            return
        }
        if (view?.haveInternet() == false) {
            view?.showCroutonWithVibrate(null, com.telratix.loopdmodules.R.string.message_no_internet_connection)
            return
        }
        view?.showLoadingView()
        subscriptions.add(userService.addNoteRx(contactId, userService.getContactByEtouchesIdFromDb(contactId).fullName, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.dismissLoadingView()
                    view?.dismissWithTransition()
                }, { error ->
                    Timber.e(error)
                    view?.dismissLoadingView()
                    view?.showCroutonWithVibrate(Error2Message.convertMessage(error), null)
                }))
    }
}
