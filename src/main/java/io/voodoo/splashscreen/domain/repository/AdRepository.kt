package io.voodoo.splashscreen.domain.repository

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult
import okhttp3.ResponseBody

/**
 * Acts as Repository to query ads.
 */
interface AdRepository {

    /**
     * Requests ad
     * @return an instance of [CallResult]
     */
    fun requestAd(requestAdParametersBuilder: RequestAdParametersBuilder): CallResult<RequestAdResponse>

    /**
     * Downloads an ad asset
     * @return an instance of [CallResult]
     */
    fun downloadAdAsset(url: String): CallResult<ResponseBody>
}
