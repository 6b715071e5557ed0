package com.melvovio.app.modules.telratix.api.model

/**
 * The envelope of a Telratix API answer that succeeded: its data.
 */
open class Response<T>(val data: T)
