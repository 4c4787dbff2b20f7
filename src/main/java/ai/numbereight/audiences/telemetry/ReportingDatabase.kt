package ai.numbereight.audiences.telemetry

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The reporter's store: audiencedays holds each day (UTC, yyyy-MM-dd) with its uuid and when it
 * was uploaded; audiencereporting the reads of each audience on a day, by age.
 */
class ReportingDatabase(context: Context) :
        SQLiteOpenHelper(context, "ne_audiences_reporting.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE audiencedays (date TEXT PRIMARY KEY, uuid TEXT NOT NULL, uploaded_at INTEGER)")
        db.execSQL("CREATE TABLE audiencereporting (date TEXT NOT NULL, audience_id TEXT NOT NULL, age INTEGER NOT NULL, count INTEGER NOT NULL, PRIMARY KEY (date, audience_id, age))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
