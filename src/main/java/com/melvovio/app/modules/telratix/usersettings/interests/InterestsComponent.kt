/*
 * Dagger component for the interests screen. It wires the presenter from the interests,
 * user-service, Realm and database modules, and needs no fragment or permission module.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.telratix.loopdmodules.realm.RealmHandlerModule

import dagger.Component

@Component(modules = [InterestsModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class])
interface InterestsComponent {

    fun presenter(): InterestsPresenter
}
