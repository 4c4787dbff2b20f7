/*
 * Fetches an ad campaign in the background and caches its web asset. requestAd launches a
 * coroutine on the IO dispatcher that requests an ad using the app's package name, SDK version and
 * locale, then passes the returned URL and expiry to downloadAdWebView. That method clears the
 * cache when no campaign arrives, or downloads the asset and stores it with its expiration. Both
 * network calls go through retry, which repeats them with growing delays.
 */
package io.voodoo.splashscreen

import android.content.Context

import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.domain.usecase.DownloadAdAssetUC
import io.voodoo.splashscreen.domain.usecase.RequestAdUC
import io.voodoo.splashscreen.service.locator.ServiceLocator
import io.voodoo.splashscreen.utils.locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


class DefaultAdManager : AdManager {

    internal val requestAdUC = RequestAdUC(ServiceLocator.instance().adRepository)
    private val downloadAdAssetUC = DownloadAdAssetUC(ServiceLocator.instance().adRepository)
    private val adJob = Job()
    private val adScope = CoroutineScope(Dispatchers.IO + adJob)

    override fun requestAd(context: Context, voodooSauceVersion: String) {
        adScope.launch {
            // The parameters are rebuilt on each attempt, so every retry reads the current locale.
            val result = retry {
                val packageName: String = context.applicationContext.packageName
                val locale = (context.locale()?.language?.toUpperCase() ?: "unknown")
                val params = RequestAdParametersBuilder(
                    packageName,
                    voodooSauceVersion,
                    locale
                )

                requestAdUC.execute(params)
            }

            when (result) {
                is CallResult.Success -> {
                    // A successful response that lacks a URL or an expiration arrives here as null
                    // and clears the cache.
                    downloadAdWebView(
                        result.data?.data?.url,
                        result.data?.data?.expirationDate
                    )
                }
                is CallResult.Error -> {
                }
            }
        }
    }

    suspend fun downloadAdWebView(url: String?, expirationDate: Long?) {
        // Without a campaign to show, drop whatever is cached
        if (url == null || expirationDate == null) {
            CacheManager.getInstance().clearAll()
            return
        }

        val result = retry {
            downloadAdAssetUC.execute(url)
        }

        // An error result is dropped and leaves the cache as it was.
        when (result) {
            is CallResult.Success -> {
                CacheManager.getInstance().saveNewFile(
                    url,
                    result.data,
                    expirationDate
                )
            }
            is CallResult.Error -> {
            }
        }
    }

    /**
     * With the defaults, failed attempts wait 5 s, 10 s and 20 s, then one last call's result is
     * returned whatever it is, so block runs up to four times; an exception instead returns one
     * immediate further call, whose own exceptions propagate.
     */
    suspend fun <T> retry(
        times: Int = 3,
        initialDelay: Long = 5000L, // 5s
        factor: Double = 2.0,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelay
        repeat(times) {
            try {
                val result = block()
                if (result is CallResult.Success<*>) return result
                delay(currentDelay)
                currentDelay = (currentDelay * factor).toLong()
            } catch (e: Exception) {
                return block()
            }
        }
        return block()
    }
}
