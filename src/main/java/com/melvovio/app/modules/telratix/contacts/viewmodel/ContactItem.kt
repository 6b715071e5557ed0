package com.melvovio.app.modules.telratix.contacts.viewmodel

/**
 * A contact in the contacts grid; id is the contact's etouches id.
 */
data class ContactItem(val id: Long?,
                       val fullName: String,
                       val fullTitle: String?,
                       val imageurl: String?)
