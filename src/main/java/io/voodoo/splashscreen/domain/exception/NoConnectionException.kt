package io.voodoo.splashscreen.domain.exception

/**
 * Exception thrown when no internet connection to the network is present.
 */
internal class NoConnectionException : NetworkException(NO_CONNECTION_MESSAGE)
