package com.melvovio.app.modules.telratix.base.presenter

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.service.UserService

import rx.subscriptions.CompositeSubscription

/**
 * A presenter of the user's networking data: the service's local data is open while a view is attached; the
 * presenter's subscriptions end when the view goes.
 */
open class BasePresenter<V : MvpView>(protected val userService: UserService) : MvpBasePresenter<V>() {

    protected val subscriptions = CompositeSubscription()

    override fun attachView(view: V) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        subscriptions.clear()
        userService.release()
    }
}
