/*
 * Realm-stored contact status keyed by id; name and registrant id may be null.
 */
package com.telratix.loopdmodules.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ContactStatus (
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    var registrantExternalId: String? = null
): RealmObject()
