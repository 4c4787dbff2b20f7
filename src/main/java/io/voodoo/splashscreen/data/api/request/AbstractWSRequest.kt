/*
 * Base for web-service requests: subclasses supply executeRequest, and execute turns anything it
 * throws, Exceptions and Errors alike, into an error CallResult.
 */
package io.voodoo.splashscreen.data.api.request

import com.google.gson.Gson

import io.voodoo.splashscreen.data.api.utils.CallResult

import okhttp3.MediaType

abstract class AbstractWSRequest<T> {

    /**
     * Nullable because MediaType.parse returns null for a malformed string.
     */
    protected val mediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")
    protected val parser = Gson()

    fun execute(): CallResult<T> = try {
        executeRequest()
    } catch (e: Exception) {
        CallResult.error(e)
    } catch (e: java.lang.Error) {
        CallResult.error(Exception(e))
    }

    protected abstract fun executeRequest(): CallResult<T>
}
