/*
 * Dagger component for the status screen. It wires the presenter from the status, user-service,
 * Realm and database modules, without fragment or permission modules.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.telratix.loopdmodules.realm.RealmHandlerModule

import dagger.Component

@Component(modules = [StatusModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class])
interface StatusComponent {

    fun presenter(): StatusPresenter
}
