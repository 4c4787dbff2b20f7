package io.voodoo.splashscreen.data.api.utils

import io.voodoo.splashscreen.domain.exception.HTTPException
import io.voodoo.splashscreen.domain.exception.NetworkException
import io.voodoo.splashscreen.domain.exception.NetworkIOException
import io.voodoo.splashscreen.domain.exception.NetworkTimeoutException

import java.io.InterruptedIOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Map exceptions occurred during a request into a [Exception] to be dispatch to the clients
 * of the services.
 */
class NetworkErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response? {
        // Kept outside the try so the catch can include it; stays null if chain.request() throws.
        var url: String? = null
        try {
            val request = chain.request()
            url = request.url().toString()
            val response: Response = chain.proceed(request)
            // A non-2xx code throws here, and the catch below rewraps it as NetworkIOException.
            // The dropped response is closed first, so its connection is released.
            if (!response.isSuccessful) {
                response.close()
                throw HTTPException(NetworkException.buildMessage(url, response.code()))
            }
            return response
        } catch (e: Exception) {
            // SocketTimeoutException is an InterruptedIOException, so timeouts map to
            // NetworkTimeoutException.
            throw when (e) {
                is InterruptedIOException -> NetworkTimeoutException(url, e)
                else -> NetworkIOException(url, e)
            }
        }
    }
}
