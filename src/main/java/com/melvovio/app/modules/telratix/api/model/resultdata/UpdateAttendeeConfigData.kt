package com.melvovio.app.modules.telratix.api.model.resultdata

/**
 * The networking settings as they are after a change.
 */
data class UpdateAttendeeConfigData(val isDiscoverable: Boolean)
