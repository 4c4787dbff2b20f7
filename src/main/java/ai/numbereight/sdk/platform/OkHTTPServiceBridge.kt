/*
 * Sends each HTTPRequest through one shared OkHttp client asynchronously and reports every outcome
 * to the RequestCallback as an HTTPResponse. Before sending, the request's headers get a default
 * User-Agent, are written back onto the request, and are copied into OkHttp headers. A body is
 * attached when the data is non-blank, or when the method is PATCH, POST or PUT. Errors while
 * building the request, transport errors and body-read errors all become a status-500 response
 * whose data is the exception message.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.Log
import okhttp3.Call
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * An HTTPService implementation backed by OkHttp
 */
internal class OkHTTPServiceBridge: HTTPService() {

    companion object {
        private const val LOG_TAG = "OkHTTPServiceBridge"
        /**
         * OkHttp rejects a null body for these methods, so they get a body even when the data is
         * blank.
         */
        private val methodsWithBodies = listOf(NEHTTPMethod.PATCH, NEHTTPMethod.POST, NEHTTPMethod.PUT)


        /**
         * Copies the headers of a fresh request, with the given method set, into a builder; a null
         * header map yields an empty builder.
         */
        fun newNEHeaders(method: NEHTTPMethod): Headers.Builder {
            val request = HTTPRequest.newNERequest()
            request.setMethod(method)
            val builder = Headers.Builder()
            for(entry in request.headers.orEmpty()) {
                builder[entry.key] = entry.value
            }

            return builder
        }
    }

    /**
     * One client is shared by every call through this bridge.
     */
    val client = OkHttpClient()

    override fun httpRequest(request: HTTPRequest, callback: RequestCallback) {

        try {
            // A malformed URL throws here and goes to the outer catch, which gives a 500 response.
            val okUrl = HttpUrl.get(request.url)
            val data = request.data.orEmpty()
            val headers = request.headers.orEmpty().toMutableMap()
            val method = request.getMethodStr()

            // An explicit User-Agent is kept; otherwise the suffix is added, so a userAgent of "X"
            // gives "X okhttp".
            if (!headers.containsKey("User-Agent")) {
                headers["User-Agent"] = userAgent + " okhttp"
            }

            // The request stored on the response then shows the headers that were actually sent.
            request.headers = headers

            val builder = Headers.Builder()

            for ((key, value) in headers) {
                builder[key] = value
            }

            val okHTTPRequest = Request.Builder()
                    .url(okUrl)
                    .method(
                            method,
                            if (!data.isBlank())
                                RequestBody.create(null, data)
                            else {
                                // Blank data with GET gives a null body, so no body is sent; blank
                                // data with POST gives an empty body.
                                if (methodsWithBodies.contains(request.getMethod()))
                                    RequestBody.create(null, data)
                                else {
                                    null
                                }
                            })
                    .headers(builder.build())
                    .build()

            // enqueue returns at once, and the callback is later invoked on an OkHttp worker
            // thread, not on the caller's thread.
            client.newCall(okHTTPRequest).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    try {
                        val errorResponse = HTTPResponse()
                        // A transport failure is reported in the same response shape as a server
                        // reply, so callers handle a single type.
                        errorResponse.statusCode = 500
                        errorResponse.data = ex.message ?: ""
                        errorResponse.request = request

                        callback.call(errorResponse)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Unable to send HTTP response to caller", e)
                    }

                }

                override fun onResponse(call: Call, okHTTPResponse: Response) {
                    val responseData: String

                    try {
                        // use closes the body after reading, and a missing body becomes "". If
                        // reading fails, the caller gets it as a network failure.
                        responseData = okHTTPResponse.body()?.use {
                            it.string()
                        } ?: ""
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Unable to send HTTP response to caller", e)
                        // Non-IO exceptions are wrapped so they can go through onFailure, and the
                        // caller gets a 500.
                        onFailure(call, e as? IOException ?: IOException(e.message, e))
                        return
                    }

                    try {
                        val response = HTTPResponse()
                        response.statusCode = okHTTPResponse.code()
                        response.data = responseData
                        response.request = request

                        // Repeated header values are joined, so two values "a" and "b" for one
                        // name become "a, b".
                        response.headers = okHTTPResponse.headers()
                                .toMultimap()
                                .map { it.key to it.value.joinToString(", ") }
                                .toMap()

                        callback.call(response)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Unable to send HTTP response to caller", e)
                    }
                }
            })
        }
        catch (e: Exception) {
            // This branch runs on the caller's thread, before anything is enqueued.
            val errorResponse = HTTPResponse()
            errorResponse.statusCode = 500
            errorResponse.data = e.message ?: ""
            errorResponse.request = request
            callback.call(errorResponse)

            Log.e(LOG_TAG, "Unable to perform HTTP request", e)
        }
    }
}
