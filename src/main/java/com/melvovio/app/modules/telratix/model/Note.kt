package com.melvovio.app.modules.telratix.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A note the user keeps on a contact, by the contact's attendee id (entityId); previousGuid is the note it
 * replaced, time is in milliseconds.
 */
open class Note(@PrimaryKey
                var guid: String = "",
                var entityId: Long = 0,
                var title: String = "",
                var message: String = "",
                var author: String = "",
                var previousGuid: String? = null,
                var time: Long = 0) : RealmObject()
