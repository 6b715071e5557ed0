/*
 * Provides the DiscoverPresenter and creates a new BeaconManager from the held Context each time.
 * The provider is unscoped, so every presenter() call yields a separate presenter and beacon
 * manager.
 */
package com.melvovio.app.modules.telratix.discover

import android.content.Context
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class DiscoverModule(private val context: Context) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): DiscoverPresenter =
            DiscoverPresenter(userService, rxPermissions, BeaconManager(context))
}
