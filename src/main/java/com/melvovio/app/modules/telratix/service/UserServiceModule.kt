/*
 * Dagger module that builds a UserService from the Realm provider and TcDbService, passing the
 * application context when one exists and otherwise the given context.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context

import dagger.Module
import dagger.Provides
import io.realm.Realm
import javax.inject.Provider

@Module
class UserServiceModule(private val context: Context) {

    @Provides
    fun provideUserService(realm: Provider<Realm>, tcDbService: TcDbService): UserService =
            UserService(context.applicationContext ?: context, realm, tcDbService)
}
