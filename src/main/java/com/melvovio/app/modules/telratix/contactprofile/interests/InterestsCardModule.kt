/*
 * Binds the interests card presenter to the contact id given at construction; UserService comes
 * from the component's other bindings.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class InterestsCardModule(private val contactId: Long) {

    @Provides
    fun providePresenter(userService: UserService): InterestsCardPresenter =
            InterestsCardPresenter(contactId, userService)
}
