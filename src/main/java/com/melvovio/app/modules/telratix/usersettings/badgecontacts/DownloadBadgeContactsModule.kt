/*
 * Dagger module that builds the badge-contacts presenter from the injected UserService and
 * RxPermissions, plus a BeaconManager created here from the module's context.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import android.content.Context
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class DownloadBadgeContactsModule(private val context: Context) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): DownloadBadgeContactsPresenter =
            DownloadBadgeContactsPresenter(userService, rxPermissions, BeaconManager(context))
}
