/*
 * Wraps one Single server call for subclasses: the loading view is shown first, the call runs on
 * an IO thread and reports back on the main thread, and the loading view is dismissed before
 * either the value goes to onSuccess or the error is logged and turned into a toast.
 */
package com.melvovio.app.modules.telratix.base.presenter

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * A presenter whose server calls run behind the view's loading dialog; a failure is told in a toast.
 */
open class LoadingPresenter<V>(userService: UserService) : BasePresenter<V>(userService) where V : LoadingView, V : ToastView {

    protected fun <T> callWithLoading(call: Single<T>, onSuccess: (T) -> Unit) {
        view?.showLoadingView()
        // Kept in subscriptions, so detachView's clear() unsubscribes it and neither callback runs
        // after the view has gone.
        subscriptions.add(call.subscribeOn(Schedulers.io())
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
