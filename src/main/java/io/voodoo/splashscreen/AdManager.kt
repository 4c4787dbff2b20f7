/*
 * Declares the ad-request contract and lazily creates one shared DefaultAdManager, which instance
 * returns on every access.
 */
package io.voodoo.splashscreen

import android.content.Context

import io.voodoo.splashscreen.service.locator.ServiceLocator

interface AdManager {
    /**
     * context defaults to the app context from ServiceLocator, evaluated per call.
     */
    fun requestAd(context: Context = ServiceLocator.instance().appContext, voodooSauceVersion: String)

    companion object {
        val instance: AdManager
            get() {
                synchronized(this) {
                    if (adManager == null) {
                        adManager = DefaultAdManager()
                    }
                    return adManager!!
                }
            }

        @Volatile
        private var adManager: AdManager? = null
    }
}
