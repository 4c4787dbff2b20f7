/*
 * Implements AdRepository by passing each request straight to RemoteApiService. The CallResult
 * comes back unchanged, so handling success and failure is left to the caller.
 */
package io.voodoo.splashscreen.data.repository

import io.voodoo.splashscreen.data.api.RemoteApiService
import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.domain.repository.AdRepository

import okhttp3.ResponseBody

class AdRepositoryImpl(private val remoteApiService: RemoteApiService) : AdRepository {
    override fun requestAd(requestAdParametersBuilder: RequestAdParametersBuilder): CallResult<RequestAdResponse> {
        // The parameter builder is passed as-is, and the service turns it into the actual request.
        return remoteApiService.requestAd(requestAdParametersBuilder)
    }

    override fun downloadAdAsset(url: String): CallResult<ResponseBody> {
        // Returns the raw OkHttp ResponseBody. Whoever reads the body must close it to release the
        // connection.
        return remoteApiService.downloadAdAsset(url)
    }
}
