/*
 * Dagger module that builds the interests presenter around the injected UserService alone.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class InterestsModule {

    @Provides
    fun providePresenter(userService: UserService): InterestsPresenter =
            InterestsPresenter(userService)
}
