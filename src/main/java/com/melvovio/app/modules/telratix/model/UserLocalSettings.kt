package com.melvovio.app.modules.telratix.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The user's settings kept on this device only (one row): discover the attendees of the whole event, or those
 * whose badges are nearby.
 */
open class UserLocalSettings(@PrimaryKey
                             var id: Long = 0,
                             var isDiscoverByEvent: Boolean = true) : RealmObject()
