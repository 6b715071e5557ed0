/*
 * Binds the note card presenter to the contact id given at construction; UserService comes from
 * the component.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class NoteCardModule(private val contactId: Long) {

    @Provides
    fun providePresenter(userService: UserService): NoteCardPresenter =
            NoteCardPresenter(contactId, userService)
}
