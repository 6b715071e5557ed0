/*
 * Dagger module that builds a new DiscoverPanelPresenter on each request. It injects UserService
 * and RxPermissions and creates a new BeaconManager over the context given at construction.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.content.Context
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class DiscoverPanelModule(private val context: Context) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): DiscoverPanelPresenter =
            DiscoverPanelPresenter(userService, rxPermissions, BeaconManager(context))
}
