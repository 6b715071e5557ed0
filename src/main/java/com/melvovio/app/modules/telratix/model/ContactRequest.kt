package com.melvovio.app.modules.telratix.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A contact request the user received and has not answered, from the attendee with that etouches id.
 */
open class ContactRequest(@PrimaryKey
                          var id: Long = 0,
                          var etouchesAttendeeIdFrom: Long = 0,
                          var fullName: String = "",
                          var fullTitle: String? = null,
                          var imageurl: String? = null) : RealmObject()
