/*
 * Builds both clients lazily from the shared builder, so each is created on first use; only the
 * API client adds a call timeout.
 */
package io.voodoo.splashscreen.data.module

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class NetworkModuleImpl(context: Context) : NetworkModule {

    override val apiHttpClient: OkHttpClient by lazy {
        okHttpClientBuilder(context)
            .callTimeout(3000L, TimeUnit.MILLISECONDS)
            .build()
    }

    override val downloadHttpClient: OkHttpClient by lazy {
        // This builder adds no call timeout, so asset downloads are not held to the 3000 ms API
        // limit.
        okHttpClientBuilder(context)
            .build()
    }
}
