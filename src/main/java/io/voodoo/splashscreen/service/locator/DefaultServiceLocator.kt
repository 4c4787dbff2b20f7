/*
 * Builds the ad dependency chain on first use: reading adRepository creates the ad module, which
 * creates the remote API service, which creates the network module from appContext. Each lazy
 * value is then reused, and init must set appContext before that first read.
 */
package io.voodoo.splashscreen.service.locator

import android.content.Context
import io.voodoo.splashscreen.data.api.RemoteApiService
import io.voodoo.splashscreen.data.api.RemoteApiServiceImpl
import io.voodoo.splashscreen.data.module.AdModule
import io.voodoo.splashscreen.data.module.AdModuleImpl
import io.voodoo.splashscreen.data.module.NetworkModule
import io.voodoo.splashscreen.data.module.NetworkModuleImpl
import io.voodoo.splashscreen.domain.repository.AdRepository
import kotlin.properties.Delegates

internal class DefaultServiceLocator : ServiceLocator {

    /**
     * Android Context needed for different operations.
     */
    override var appContext: Context by Delegates.notNull()

    /**
     * Network Module.
     */
    private val networkModule: NetworkModule by lazy {
        // Reading appContext here throws IllegalStateException if init has not set it yet.
        NetworkModuleImpl(appContext)
    }

    /**
     * Remote data source.
     */
    private val remoteApiService: RemoteApiService by lazy {
        RemoteApiServiceImpl(networkModule.apiHttpClient, networkModule.downloadHttpClient)
    }

    /**
     * Ad Module.
     */
    private val adModule: AdModule by lazy {
        AdModuleImpl(remoteApiService)
    }

    override val adRepository: AdRepository
        get() = adModule.adRepository
}
