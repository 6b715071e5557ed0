package com.melvovio.app.modules.telratix.service

import android.content.Context

import com.melvovio.app.modules.telratix.api.model.LoginInfo
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.usermodule.UserModule

import rx.Single

/**
 * What the app itself keeps about the user (its database and preferences): who is logged in, in which event, and
 * the credentials a networking call carries.
 */
class TcDbService(private val context: Context) {

    val isLoggedIn: Boolean
        get() = UserModule.isLoggedIn(context)

    /**
     * The user's etouches id: the number in their registrant's external id "etouches_<id>"; null when unknown.
     */
    val currentEtouchesId: Long?
        get() = UserModule.getRegistrant(context).get("external_id")?.removePrefix(ETOUCHES_PREFIX)?.toLongOrNull()

    /**
     * The credentials for a call made now (the hash covers the current time); fails when nobody is logged in.
     */
    val loginInfoRx: Single<LoginInfo>
        get() = Single.fromCallable {
            val login = UserModule.getUserName(context) ?: throw IllegalStateException("Nobody is logged in")
            val seconds = System.currentTimeMillis() / 1000
            LoginInfo(login,
                    UserModule.getHash(context, seconds),
                    Event.getInstance().id ?: "",
                    seconds,
                    UserModule.getUserId(context) ?: "")
        }

    companion object {
        private const val ETOUCHES_PREFIX = "etouches_"
    }
}
