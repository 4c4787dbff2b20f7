/*
 * Fetches a single asset URL with the given client and wraps its body in a success result.
 */
package io.voodoo.splashscreen.data.api.request

import io.voodoo.splashscreen.data.api.utils.CallResult

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class AdAssetRequest(private val url: String,
                             private val okHttpClient: OkHttpClient) : AbstractWSRequest<ResponseBody>() {

    /**
     * Builds a new Request on each read; a malformed url throws here, which the base execute
     * reports as an error.
     */
    private val request: Request
        get() = Request.Builder().url(url).build()

    /**
     * Any HTTP status counts as success here; only thrown exceptions become errors.
     */
    override fun executeRequest(): CallResult<ResponseBody> = okHttpClient.newCall(request)
        .execute()
        .run {
            CallResult.success(this.body())
        }
}
