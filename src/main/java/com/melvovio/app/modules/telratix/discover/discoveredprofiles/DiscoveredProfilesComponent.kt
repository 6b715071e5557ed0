/*
 * Dagger component behind the discovered-profiles pager, providing a DiscoveredProfilesPresenter
 * and a FragmentUtil. DiscoveredProfilesModule carries the keyword and start position, so that
 * module instance has to be supplied when the component is built.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.RxPermissionsModule

import dagger.Component

@Component(modules = [DiscoveredProfilesModule::class, FragmentUtilModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class, RxPermissionsModule::class])
interface DiscoveredProfilesComponent {

    fun presenter(): DiscoveredProfilesPresenter

    fun fragmentUtil(): FragmentUtil
}
