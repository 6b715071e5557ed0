package com.melvovio.app.modules.telratix.api.model.resultdata

/**
 * The user's networking settings: whether others can discover them.
 */
data class AttendeeConfigData(val isDiscoverable: Boolean)
