/*
 * Presenter that mirrors the database's interest stream into the view and drives edit mode. The
 * cached list maps a tapped row position back to the interest id to delete.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.base.presenter.LoadingPresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.model.Interest

import java.util.ArrayList

import rx.android.schedulers.AndroidSchedulers

/**
 * The user's own interests: shown as they are stored (following every change), fetched anew when the page opens.
 * While editing, a typed interest is added on Done and each one can be deleted.
 */
class InterestsPresenter(userService: UserService) : LoadingPresenter<InterestsView>(userService) {

    /**
     * The last list sent to the view, in the same order, so deleteInterest's index matches the row
     * shown.
     */
    private var interests: List<Interest> = emptyList()
    /**
     * Kept so that a database update arriving mid-edit re-shows the delete buttons after
     * setInterests rebuilds the rows.
     */
    private var isEditing = false

    fun bindLayoutWithDb() {
        // Without a current id, nothing is bound or fetched.
        val me = userService.currentEtouchesId ?: return
        // Only rows whose registrant id equals the current id pass. For example, rows for ids 5, 7
        // and 5 with me = 5 leave the two rows for 5.
        subscriptions.add(userService.interestsFromDbRx
                .map { all -> all.filter { it.registrantExternalIdInLong == me } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { mine ->
                    interests = mine
                    // The names go in the same order as the cache, so position i in the view is
                    // interests[i].
                    view?.setInterests(ArrayList(mine.map { it.name }))
                    if (isEditing) view?.showDeleteButtons()
                })
        // The fetch's result is not used in this callback.
        callWithLoading(userService.updateInterestsOfRegistrantRx(me)) {}
    }

    /**
     * The input bar and delete buttons appear together with the Done action.
     */
    fun startEditing() {
        isEditing = true
        view?.showDoneActionButton()
        view?.showInputBar()
        view?.showDeleteButtons()
    }

    fun finishEditing(text: String) {
        val name = text.trim()
        // Blank or whitespace-only text, such as "   ", ends editing without a server call.
        if (name.isEmpty()) {
            endEditing()
        } else {
            // The input is cleared and edit mode is left inside the add's callback, not before the
            // call.
            callWithLoading(userService.addInterestRx(name)) {
                view?.cleanInputText()
                endEditing()
            }
        }
    }

    fun deleteInterest(index: Int) {
        // An index outside the cached list is ignored instead of throwing.
        interests.getOrNull(index)?.let { callWithLoading(userService.deleteInterestRx(it.id)) {} }
    }

    /**
     * Reverses each step of startEditing and clears the flag read by the database subscription.
     */
    private fun endEditing() {
        isEditing = false
        view?.showEditActionButton()
        view?.hideInputBar()
        view?.hideDeleteButtons()
    }
}
