package io.voodoo.splashscreen.domain.exception

/**
 * Exception thrown when an status error is found in the communications layer.
 */
internal class WsException(message: String?) :
    NetworkException(message)
