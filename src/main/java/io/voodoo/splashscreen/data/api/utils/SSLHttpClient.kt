/*
 * Produces OkHttp builders whose TLS sockets come from CustomSSLSocketFactory, paired with the
 * platform's default X.509 trust manager; if that setup throws, the error is logged and the
 * builder is returned unchanged.
 */
package io.voodoo.splashscreen.data.api.utils

import android.annotation.SuppressLint
import android.util.Log

import java.security.KeyStore

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

class SSLHttpClient {

    companion object {
        private const val TAG = "SSLHttpClient"
    }

    fun builder() = OkHttpClient.Builder().also {
        addSSLTrustManager(it)
    }

    @SuppressLint("TrustAllX509TrustManager")
    private fun addSSLTrustManager(okHttpClientBuilder: OkHttpClient.Builder) {
        try {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // A null KeyStore makes the factory use the system's default trust anchors.
                init(null as KeyStore?)
                val sslSocketFactory = CustomSSLSocketFactory()
                // A first entry that is not an X509TrustManager throws ClassCastException, which
                // the catch below handles.
                val trustManager = trustManagers[0] as X509TrustManager
                okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
    }
}
