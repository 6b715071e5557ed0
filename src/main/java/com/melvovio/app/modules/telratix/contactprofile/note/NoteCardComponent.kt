/*
 * Dagger component of the note card; the module's contact id means its instance must be passed to
 * the builder, and presenter() is unscoped.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.realm.RealmHandlerModule

import dagger.Component

@Component(modules = [NoteCardModule::class, FragmentUtilModule::class, UserServiceModule::class,
    RealmHandlerModule::class, TcDbServiceModule::class])
interface NoteCardComponent {

    fun presenter(): NoteCardPresenter

    fun fragmentUtil(): FragmentUtil
}
