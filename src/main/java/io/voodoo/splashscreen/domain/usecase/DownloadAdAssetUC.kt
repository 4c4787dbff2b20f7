/*
 * Forwards an asset url to the ad repository and returns its CallResult unchanged; the repository
 * defaults to the shared ServiceLocator's, or a caller can pass one in.
 */
package io.voodoo.splashscreen.domain.usecase

import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.domain.repository.AdRepository
import io.voodoo.splashscreen.service.locator.ServiceLocator
import okhttp3.ResponseBody

/**
 * Defines the application scenario to download an ad asset
 */
internal class DownloadAdAssetUC(private val adRepository: AdRepository =
    ServiceLocator.instance().adRepository) {

    fun execute(url: String): CallResult<ResponseBody> {
        return adRepository.downloadAdAsset(url)
    }

}
