package io.voodoo.splashscreen.service.locator

import android.content.Context
import io.voodoo.splashscreen.data.module.AdModule

internal interface ServiceLocator : AdModule {

    companion object {

        private var instance: ServiceLocator? = null
        private val LOCK = Any()

        /**
         * Returns the service locator instance.
         */
        fun instance(): ServiceLocator {
            // The lock keeps two threads from each creating a different locator on the first call.
            synchronized(LOCK) {
                if (instance == null) {
                    instance = DefaultServiceLocator()
                }
                return instance!!
            }
        }

    }

    /**
     * Initializes the service locator with the given app context.
     *
     * @param context       Android application context.
     */
    fun init(context: Context) {
        // Only the application context is kept, so this long-lived locator does not hold on to an
        // Activity.
        this.appContext = context.applicationContext
    }

    /**
     * Android Context needed for different operations.
     *
     * @return the stored Context
     */
    var appContext: Context

}
