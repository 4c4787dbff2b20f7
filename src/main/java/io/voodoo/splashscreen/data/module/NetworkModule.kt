/*
 * Describes the two OkHttp clients the app needs, and a shared builder factory that
 * implementations start from.
 */
package io.voodoo.splashscreen.data.module

import android.content.Context

import io.voodoo.splashscreen.data.api.utils.NetworkErrorInterceptor
import io.voodoo.splashscreen.data.api.utils.SSLHttpClient

import okhttp3.OkHttpClient

interface NetworkModule {
    val apiHttpClient: OkHttpClient
    val downloadHttpClient: OkHttpClient

    /**
     * Each call returns a new builder from SSLHttpClient with NetworkErrorInterceptor already
     * added, so every client built from it gets that interceptor.
     */
    fun okHttpClientBuilder(context: Context): OkHttpClient.Builder {
        return SSLHttpClient().builder()
            .addInterceptor(NetworkErrorInterceptor())
    }
}
