/*
 * Holds the platform services and sets them up in a fixed order: the looper call completes first,
 * and then each service registers. withContext makes a context available while the native clear()
 * runs.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import android.content.Context

internal object ServiceManager {

    private val looperService = LooperAsyncService.instance
    private val authService = AuthService
    private val cacheService = CacheService
    private val consentService = ConsentService
    private val fileService = FileService
    /**
     * This is the only service exposed outside this object; it is backed by OkHttp.
     */
    val httpService: HTTPService = OkHTTPServiceBridge()
    private val localeService = LocaleService
    private val uuidService = UUIDService
    private val versionService = VersionService

    private external fun clear()

    fun initServices() {
        looperService.runOnMainThreadAndWait()

        authService.startRegistration()
        cacheService.registerCache()
        consentService.registerService()
        httpService.registerService()
        localeService.registerService()
        uuidService.initialize()
        versionService.initialize()
    }

    /**
     * The given context is used only if none is currently available, and the previous fetcher is
     * restored once clear() returns.
     */
    fun withContext(context: Context) {
        val oldContextFetcherFunc = NumberEight.currentContext
        if (oldContextFetcherFunc() == null) {
            NumberEight.currentContext = { context }
        }

        clear()

        NumberEight.currentContext = oldContextFetcherFunc
    }
}
