/*
 * Binds the met record presenter to the contact id given at construction; UserService comes from
 * the component's graph.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class MetRecordCardModule(private val contactId: Long) {

    @Provides
    fun providePresenter(userService: UserService): MetRecordCardPresenter =
            MetRecordCardPresenter(contactId, userService)
}
