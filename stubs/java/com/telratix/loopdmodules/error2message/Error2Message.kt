// Stand-in for the Telratix modules library's Error2Message: turns an error into the message configured for it.
package com.telratix.loopdmodules.error2message

object Error2Message {
    private var config: ErrorConfig? = null

    fun init(config: ErrorConfig) {
        this.config = config
    }

    /**
     * The message configured for a text that the error's text contains, else the one for its server code,
     * else the default message.
     */
    fun convertMessage(error: Throwable): String {
        val config = checkNotNull(config) { "Error2Message.init has not been called" }
        val text = config.adapter.getErrorMessage(error)
        val message = config.byText.entries.firstOrNull { text != null && text.contains(it.key) }?.value
                ?: config.byCode[config.adapter.getErrorCode(error)]
                ?: config.defaultError
        return config.context.getString(message)
    }
}
