package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.base.presenter.LoadingPresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R

/**
 * The user's own status: fetched when the page opens, and saved (and kept) on Save.
 */
class StatusPresenter(userService: UserService) : LoadingPresenter<StatusView>(userService) {

    fun bindLayoutWithDb() {
        val me = userService.currentEtouchesId ?: return
        callWithLoading(userService.updateStatusOfRegistrantRx(me)) { view?.setStatus(it.name) }
    }

    fun updateStatus(status: String) {
        callWithLoading(userService.updateStatusRx(status.trim())) { view?.showToast(resId = R.string.telratix_status_saved) }
    }
}
