package com.melvovio.app.modules.telratix.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The badge (by its Bluetooth address) that is linked to the user.
 */
open class Badge(@PrimaryKey
                 var address: String = "",
                 var registrantExternalId: Long = 0) : RealmObject()
