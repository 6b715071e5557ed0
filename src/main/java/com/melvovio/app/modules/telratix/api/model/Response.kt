package com.melvovio.app.modules.telratix.api.model

/**
 * The envelope of every Telratix API answer: status "200" with the data, or another status with the error text.
 */
open class Response<T>(val status: String, val data: T, val error: String)
