/*
 * Supplies the profile presenter for the one contact id fixed when the module is created;
 * UserService and RxPermissions come from the component's other bindings.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class ContactProfileModule(private val contactId: Long) {

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions): ContactProfilePresenter =
            ContactProfilePresenter(contactId, userService, rxPermissions)
}
