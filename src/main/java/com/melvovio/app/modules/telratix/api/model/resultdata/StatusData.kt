package com.melvovio.app.modules.telratix.api.model.resultdata

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Open so Realm can subclass it; every property has a default, so Realm gets the no-argument
 * constructor it needs.
 */
open class StatusData(
    @PrimaryKey
    open var id: Long = 0,
    var name: String = "",
    var registrantExternalId: String = ""
): RealmObject()
