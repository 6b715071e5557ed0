/*
 * Supplies the contacts presenter with UserService and RxPermissions from the component's graph;
 * holds no state of its own.
 */
package com.melvovio.app.modules.telratix.contacts

import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions

import dagger.Module
import dagger.Provides

@Module
class ContactsModule {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): ContactsPresenter =
            ContactsPresenter(userService, rxPermissions)
}
