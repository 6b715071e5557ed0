/*
 * Supplies a new ExportContactsPresenter on each request, wiring in the injected UserService and
 * the RxPermissions used for the WRITE_CONTACTS request.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions

import dagger.Module
import dagger.Provides

@Module
class ExportContactsModule {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): ExportContactsPresenter =
            ExportContactsPresenter(userService, rxPermissions)
}
