/*
 * Fetches an ad campaign with a blocking HTTP call and turns the reply into a CallResult. The URL
 * is built from the `server.url` system property, or a default base if it is unset, plus the
 * campaign path, and then passed through the parameters builder. The body is parsed with the
 * inherited `parser` into RequestAdResponse.
 */
package io.voodoo.splashscreen.data.api.request

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.domain.exception.NetworkException
import io.voodoo.splashscreen.domain.exception.ParseException
import io.voodoo.splashscreen.domain.exception.WsException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RequestAdRequest(
    private val requestAdParametersBuilder: RequestAdParametersBuilder,
    private val okHttpClient: OkHttpClient,
) : AbstractWSRequest<RequestAdResponse>() {

    private fun build(): Request {
        return Request.Builder()
            .url(requestAdParametersBuilder.buildWithBase(System.getProperty("server.url", "https://splash-screen.ads-provider.example") + "/api/campaign/request-campaign"))
            .build()
    }

    override fun executeRequest(): CallResult<RequestAdResponse> {
        val request = build()
        // `execute()` blocks the calling thread. Exceptions from the call and from reading the
        // body happen outside the try, so they reach the caller rather than becoming a CallResult.
        val response: Response = okHttpClient.newCall(request).execute()
        val body = response.body()?.string()

        return try {
            // Any exception thrown while parsing or checking the result becomes a ParseException
            // that carries the request URL and the raw body.
            val responseAdsDTO = parser.fromJson(
                body,
                RequestAdResponse::class.java,
            )
            // An error without campaign data is reported as a web service failure
            if (responseAdsDTO.error != null && responseAdsDTO.data == null) {
                CallResult.error(WsException(NetworkException.buildMessage(request.url().toString(), body)))
            } else {
                // A reply that has both an error and campaign data is still treated as a success.
                CallResult.success(responseAdsDTO)
            }
        } catch (e: Exception) {
            CallResult.error(
                ParseException(
                    NetworkException.buildMessage(request.url().toString(), body),
                    e
                )
            )
        }
    }
}
