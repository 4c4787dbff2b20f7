/*
 * Wraps a network call's outcome as either Success with optional data or Error with its exception.
 */
package io.voodoo.splashscreen.data.api.utils

/**
 * Represents the result of a network requests.
 */
sealed class CallResult<out T> {

    /**
     * Data defaults to null, so a Success may carry no payload.
     */
    data class Success<out T>(val data: T? = null) : CallResult<T>()
    data class Error(val exception: Exception) : CallResult<Nothing>()

    companion object {
        fun <T> success(data: T? = null): CallResult<T> = Success(data)
        fun error(exception: Exception): CallResult<Nothing> = Error(exception)
    }
}
