/*
 * Inserts one session's sessionmeta row, built from the device data, as a function that
 * Database.execute or enqueue runs.
 */
package ai.numbereight.insights.logging

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * A [Database] task that writes a new session's `sessionmeta` row.
 */
internal class MetadataWriter(
    private val deviceData: InsightsLogger.DeviceData,
    private val session: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val values = ContentValues().apply {
            put("session", session)
            put("packageName", deviceData.packageName)
            put("deviceId", deviceData.deviceId)
        }
        // Throws if the session already has a row; Database.execute logs that.
        db.insertOrThrow("sessionmeta", null, values)
    }
}
