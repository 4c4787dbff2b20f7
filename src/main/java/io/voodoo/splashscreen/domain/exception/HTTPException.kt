package io.voodoo.splashscreen.domain.exception

/**
 * Exception thrown when an HTTP status code is invalid.
 */
internal class HTTPException(message: String?) :
    NetworkException(message)
