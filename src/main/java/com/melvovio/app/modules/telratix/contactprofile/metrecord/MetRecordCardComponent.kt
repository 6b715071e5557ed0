/*
 * Dagger component of the met record card; the module carries the contact id and must be supplied,
 * and presenter() builds a fresh presenter each call.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.realm.RealmHandlerModule

import dagger.Component

@Component(modules = [MetRecordCardModule::class, FragmentUtilModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class])
interface MetRecordCardComponent {

    fun presenter(): MetRecordCardPresenter

    fun fragmentUtil(): FragmentUtil
}
