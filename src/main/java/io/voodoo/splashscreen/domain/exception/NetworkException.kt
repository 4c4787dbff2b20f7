/*
 * Base IOException for network failures that carries an optional response string, either alone or
 * with a wrapped cause, plus helpers that format "response : <url> - <detail>" messages.
 */
package io.voodoo.splashscreen.domain.exception

import java.io.IOException

open class NetworkException : IOException {
    val response: String?

    constructor(
        response: String?
    ) : super() {
        // The string goes only into response; super() receives no message, so the IOException
        // message stays null.
        this.response = response
    }

    /**
     *
     * @param exception the original exception
     * @param response the original response
     */
    constructor(
        exception: Exception,
        response: String? = null
    ) : super(exception) {
        this.response = response
    }

    companion object {
        const val NO_CONNECTION_MESSAGE: String = "No internet connection"

        /**
         * Null arguments print as "null": buildMessage("u", null) gives "response : u - null".
         */
        fun buildMessage(url: String?, body: String?): String {
            val sb = StringBuilder("response : ").append(url).append(" - ")
            sb.append(body)
            return sb.toString()
        }

        fun buildMessage(url: String?, statusCode: Int?): String {
            val sb = StringBuilder("response : ").append(url).append(" - ")
            sb.append(statusCode)
            return sb.toString()
        }
    }
}
