package ai.numbereight.audiences.telemetry

import ai.numbereight.audiences.Membership
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.content.Context
import android.database.sqlite.SQLiteException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Counts, day by day, how many times each audience membership is read, and uploads the days that
 * are complete to the reporting API through [client].
 */
class AudiencesReporter(apiToken: NumberEight.APIToken, private val client: ReportApiClient) {
    /**
     * Whether a client's report is being counted.
     */
    @Volatile
    var running = false

    /**
     * Set while an upload runs.
     */
    val uploading = AtomicBoolean(false)

    val database = ReportingDatabase(apiToken.context)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Counts one read of each membership today, while running.
     */
    fun record(memberships: Set<Membership>) {
        if (running) {
            setUp(memberships, true, Date())
        }
    }

    /**
     * Makes the day of [date], with a random uuid, and a row for each membership on it, counting
     * one read of each if [countUsage]. False on a database error.
     */
    fun setUp(memberships: Set<Membership>, countUsage: Boolean, date: Date): Boolean {
        val day = day(date)
        return try {
            with(database.writableDatabase) {
                beginTransaction()
                try {
                    execSQL("INSERT OR IGNORE INTO audiencedays (date, uuid) VALUES (?, ?)", arrayOf(day, UUID.randomUUID().toString()))
                    for (membership in memberships) {
                        val row = arrayOf(day, membership.id, membership.liveness.ordinal)
                        execSQL("INSERT OR IGNORE INTO audiencereporting (date, audience_id, age, count) VALUES (?, ?, ?, 0)", row)
                        if (countUsage) {
                            execSQL("UPDATE audiencereporting SET count = count + 1 WHERE date = ? AND audience_id = ? AND age = ?", row)
                        }
                    }
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            true
        } catch (e: SQLiteException) {
            Log.e(LOG_TAG, "Could not record audience usage.", e)
            false
        }
    }

    /**
     * Sends the report, if it holds any day, and on success marks every day before [untilDate] as
     * uploaded. [uploading] is cleared once done.
     */
    suspend fun uploadReport(report: UsageReport, untilDate: Date) {
        try {
            if (report.dayCount == 0) return
            if (client.send(report)) {
                database.writableDatabase.execSQL(
                    "UPDATE audiencedays SET uploaded_at = ? WHERE date < ? AND uploaded_at IS NULL",
                    arrayOf(System.currentTimeMillis(), day(untilDate))
                )
            } else {
                Log.w(LOG_TAG, "The audience report was not taken, it is kept for a later upload.")
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Could not upload the audience report.", e)
        } finally {
            uploading.set(false)
        }
    }

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(date)

    companion object {
        private const val LOG_TAG = "AudienceReporter"

        /**
         * Deletes every day and usage the reporter holds.
         */
        @JvmStatic
        fun performDataRemoval(context: Context) {
            try {
                ReportingDatabase(context).use {
                    it.writableDatabase.execSQL("DELETE FROM audiencereporting")
                    it.writableDatabase.execSQL("DELETE FROM audiencedays")
                }
            } catch (e: SQLiteException) {
                Log.e(LOG_TAG, "Could not delete the audience reports.", e)
            }
        }
    }
}
