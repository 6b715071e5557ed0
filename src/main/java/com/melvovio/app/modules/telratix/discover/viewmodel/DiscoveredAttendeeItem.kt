package com.melvovio.app.modules.telratix.discover.viewmodel

import com.telratix.loopdmodules.model.DiscoveredAttendee

/**
 * A discovered attendee as the discover lists show it; id is the etouches id. The presenters fill in the
 * attendee's interests and whether the user has them as a contact, has sent them a request or has seen them.
 */
class DiscoveredAttendeeItem(val id: Long?,
                             val fullName: String?,
                             val title: String?,
                             val company: String?,
                             val avatar: String?) {

    var interests: List<String>? = null
    var interestCount = 0
    var firstInterest: String? = null
    var read = false
    var inContacts = false
    var requestSent = false

    /** The title and the company, as one line. */
    val fullTitle: String?
        get() = listOfNotNull(title, company).filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null }

    // The adapters read the two flags by these names.
    val isInContacts: Boolean
        get() = inContacts

    val isRequestSent: Boolean
        get() = requestSent

    companion object {
        fun convertFromDiscoveredAttendees(attendees: List<DiscoveredAttendee>): List<DiscoveredAttendeeItem> =
                attendees.map { DiscoveredAttendeeItem(it.id, it.fullName, it.title, it.company, it.avatar) }
    }
}
