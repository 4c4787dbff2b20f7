package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight

import android.content.Context

/**
 * Deletes the data the SDK has made on the device.
 */
internal object UserDataEraser {

    /**
     * Asks every registered data provider to remove its data, clears the services' data, and
     * deletes the SDK's own files and caches.
     */
    fun erase(ne: NumberEight.Companion, context: Context) {
        for (provider in ne.dataProviders.toList()) {
            provider.performDataRemoval(context)
        }
        ServiceManager.withContext(context)
        FileService.clearPath(FileService.getPersistancePath(context))
        FileService.clearPath(FileService.getCachePath(context))
    }
}
