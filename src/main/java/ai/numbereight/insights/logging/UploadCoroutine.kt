package ai.numbereight.insights.logging

import ai.numbereight.sdk.common.Log

import kotlinx.coroutines.CoroutineScope

/**
 * The block a logger's start runs: it readies the session's writer, so that its rows can be written
 * and uploaded, and answers the callback with success or with the error that kept it from opening.
 */
internal class UploadCoroutine(
    private val writer: SessionWriter,
    private val deviceData: InsightsLogger.DeviceData,
    private val callback: (Boolean, Exception?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            writer.open()
        } catch (e: Exception) {
            callback(false, e)
            return
        }
        Log.d("InsightsLogger", "Recording for ${deviceData.packageName} (device ${deviceData.deviceId})")
        callback(true, null)
    }
}
