/*
 * Dagger module that builds the status presenter around the injected UserService alone.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.service.UserService

import dagger.Module
import dagger.Provides

@Module
class StatusModule {

    @Provides
    fun providePresenter(userService: UserService): StatusPresenter =
            StatusPresenter(userService)
}
