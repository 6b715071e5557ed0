/*
 * Builds a new ContactRequestsPresenter around the injected UserService each time it is asked; the
 * provider has no scope.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class ContactRequestsModule {

    @Provides
    fun providePresenter(userService: UserService): ContactRequestsPresenter = ContactRequestsPresenter(userService)
}
