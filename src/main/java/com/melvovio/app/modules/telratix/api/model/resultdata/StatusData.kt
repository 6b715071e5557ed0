package com.melvovio.app.modules.telratix.api.model.resultdata

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Open so Realm can subclass it; name and registrantExternalId have no defaults and are non-null.
 */
open class StatusData(
    @PrimaryKey
    open var id: Long = 0,
    var name: String,
    var registrantExternalId: String
): RealmObject()
