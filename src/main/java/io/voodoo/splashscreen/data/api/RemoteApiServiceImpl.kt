/*
 * Serves each call by building a fresh request object and returning what its execute yields. Ad
 * lookups go through apiHttpClient and asset downloads through downloadHttpClient, so the two
 * kinds of traffic can have separate client settings.
 */
package io.voodoo.splashscreen.data.api

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.request.AdAssetRequest
import io.voodoo.splashscreen.data.api.request.RequestAdRequest
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

class RemoteApiServiceImpl(
    private val apiHttpClient: OkHttpClient,
    private val downloadHttpClient: OkHttpClient
) : RemoteApiService {


    /**
     * The builder supplies the query values; the request object decides how they become the URL.
     */
    override fun requestAd(requestAdParametersBuilder: RequestAdParametersBuilder): CallResult<RequestAdResponse> = RequestAdRequest(
        requestAdParametersBuilder,
        apiHttpClient
    ).execute()

    /**
     * Per OkHttp, the returned body should be read or closed by the caller to free the connection.
     */
    override fun downloadAdAsset(url: String): CallResult<ResponseBody> = AdAssetRequest(
        url,
        downloadHttpClient
    ).execute()
}
