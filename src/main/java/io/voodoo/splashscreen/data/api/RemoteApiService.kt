/*
 * Declares the two remote calls, fetching an ad description and downloading an ad asset, each
 * reporting its outcome as a CallResult.
 */
package io.voodoo.splashscreen.data.api

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult

import okhttp3.ResponseBody

interface RemoteApiService {
    fun requestAd(requestAdParametersBuilder: RequestAdParametersBuilder): CallResult<RequestAdResponse>
    /**
     * The url is used as given, and the raw ResponseBody is handed back for the caller to read.
     */
    fun downloadAdAsset(url: String): CallResult<ResponseBody>
}
