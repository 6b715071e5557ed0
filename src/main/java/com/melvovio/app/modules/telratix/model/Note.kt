package com.melvovio.app.modules.telratix.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A note the user keeps on a contact (contactEtouchesId); previousGuid is the note it replaced, time is in
 * milliseconds.
 */
open class Note(@PrimaryKey
                var guid: String = "",
                var contactEtouchesId: Long = 0,
                var title: String = "",
                var message: String = "",
                var author: String = "",
                var previousGuid: String? = null,
                var time: Long = 0) : RealmObject()
