package com.melvovio.app.modules.telratix.api.model

/**
 * What identifies the user on one API call: the login, the hash of the login, timestamp (seconds) and password,
 * the event, and the user's id.
 */
data class LoginInfo(val login: String,
                     val hash: String,
                     val eventId: String,
                     val timestamp: Long,
                     val userId: String)
