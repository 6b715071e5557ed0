/*
 * Holds the search keyword and the position to open at, and passes both, with the injected
 * UserService and RxPermissions, into each new DiscoveredProfilesPresenter.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class DiscoveredProfilesModule(private val keyword: String, private val initPosition: Int) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): DiscoveredProfilesPresenter =
            DiscoveredProfilesPresenter(keyword, initPosition, userService, rxPermissions)
}
