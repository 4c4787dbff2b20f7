/*
 * Wraps a timeout failure; the url becomes the inherited response value.
 */
package io.voodoo.splashscreen.domain.exception

internal class NetworkTimeoutException(url: String?, exception: Exception) :
    NetworkException(exception, url)
