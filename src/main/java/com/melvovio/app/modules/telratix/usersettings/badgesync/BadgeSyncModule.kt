/*
 * Dagger module that builds the badge-sync presenter from the injected UserService and
 * RxPermissions, plus a new BeaconManager made from the module's context.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import android.content.Context
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class BadgeSyncModule(private val context: Context) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): BadgeSyncPresenter =
            BadgeSyncPresenter(userService, rxPermissions, BeaconManager(context))
}
