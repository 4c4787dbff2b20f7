/*
 * Passes the parameters builder straight to the ad repository and returns its CallResult. The
 * default repository is read from the shared ServiceLocator at construction, so
 * ServiceLocator.init must run first, or the unset appContext throws.
 */
package io.voodoo.splashscreen.domain.usecase

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.response.RequestAdResponse
import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.domain.repository.AdRepository
import io.voodoo.splashscreen.service.locator.ServiceLocator

/**
 * Defines the application scenario to get a candidate ad
 */
internal class RequestAdUC(private val adRepository: AdRepository =
    ServiceLocator.instance().adRepository) {

    fun execute(requestAdParametersBuilder: RequestAdParametersBuilder): CallResult<RequestAdResponse> {
        return adRepository.requestAd(requestAdParametersBuilder)
    }
}
