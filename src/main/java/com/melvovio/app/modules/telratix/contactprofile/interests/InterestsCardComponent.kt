/*
 * Dagger component of the interests card; the module must be handed in with its contact id, and
 * each presenter() call builds a new, unscoped presenter.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.realm.RealmHandlerModule

import dagger.Component

@Component(modules = [InterestsCardModule::class, FragmentUtilModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class])
interface InterestsCardComponent {

    fun presenter(): InterestsCardPresenter

    fun fragmentUtil(): FragmentUtil
}
