package ai.numbereight.audiences.live

import android.database.sqlite.SQLiteDatabase

/**
 * Reads the audiences observed in the 30 days up to [date] (UTC, yyyy-MM-dd), each with the days
 * since it was last observed, and hands them to [callback].
 */
class PostLiveAudiencesRequest(
    private val date: String,
    private val callback: (List<LiveAudienceResult>) -> Unit
) : TaskQueue.Task {
    override fun run(database: SQLiteDatabase) {
        val results = ArrayList<LiveAudienceResult>()
        database.rawQuery(
            "SELECT audience_id, CAST(julianday(?1) - julianday(MAX(date)) AS INTEGER) AS age FROM observations WHERE date <= ?1 AND date > date(?1, '-30 days') GROUP BY audience_id",
            arrayOf(date)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                results.add(LiveAudienceResult(cursor.getString(0), cursor.getInt(1)))
            }
        }
        callback(results)
    }
}
