/*
 * Wires the repository layer to the network layer: it wraps the given RemoteApiService in one
 * AdRepositoryImpl.
 */
package io.voodoo.splashscreen.data.module

import io.voodoo.splashscreen.data.api.RemoteApiService
import io.voodoo.splashscreen.data.repository.AdRepositoryImpl

class AdModuleImpl(remoteApiService: RemoteApiService) : AdModule {

    /**
     * The default lazy delegate is synchronized, so the repository is created once on first read
     * and then reused.
     */
    override val adRepository: AdRepositoryImpl by lazy {
        AdRepositoryImpl(
            remoteApiService = remoteApiService
        )
    }
}
