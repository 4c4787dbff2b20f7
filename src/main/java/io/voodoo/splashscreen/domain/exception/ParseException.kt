package io.voodoo.splashscreen.domain.exception

/**
 * Exception thrown when an error occurred related with the parsing operation.
 */
internal class ParseException(
    response: String?,
    exception: Exception,
) : NetworkException(exception, response)
