package com.melvovio.app.modules.telratix.api.model.resultdata

/**
 * A contact request the user sent, to the attendee with that etouches id.
 */
data class SentRequestData(val id: Long, val etouchesAttendeeIdTo: Long)
