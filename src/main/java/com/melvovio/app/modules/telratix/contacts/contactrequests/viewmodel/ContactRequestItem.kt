package com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel

/**
 * A contact request the user received: the request's id and the sender (name, title, picture).
 */
data class ContactRequestItem(val id: Long,
                              val fullName: String,
                              val fullTitle: String?,
                              val imageurl: String?)
