package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R
import com.telratix.loopdmodules.error2message.Error2Message

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The user's own status: fetched when the page opens, and saved (and kept) on Save.
 */
class StatusPresenter(userService: UserService) : BasePresenter<StatusView>(userService) {

    fun bindLayoutWithDb() {
        val me = userService.currentEtouchesId ?: return
        call(userService.updateStatusOfRegistrantRx(me)) { view?.setStatus(it.name) }
    }

    fun updateStatus(status: String) {
        call(userService.updateStatusRx(status.trim())) { view?.showToast(resId = R.string.telratix_status_saved) }
    }

    private fun call(single: Single<StatusData>, onSuccess: (StatusData) -> Unit) {
        view?.showLoadingView()
        subscriptions.add(single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.dismissLoadingView()
                    onSuccess(it)
                }, { error ->
                    Timber.e(error)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(error))
                }))
    }
}
