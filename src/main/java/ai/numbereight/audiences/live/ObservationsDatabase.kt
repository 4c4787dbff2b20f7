package ai.numbereight.audiences.live

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The live audiences observed on this device: the observations table holds one row per audience
 * and day (UTC, yyyy-MM-dd) it was live. Every instance shares one [lock], which guards the table.
 */
class ObservationsDatabase(context: Context) :
        SQLiteOpenHelper(context, "ne_audiences_observations.db", null, 1) {
    val lock: Any
        get() = LOCK

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE observations (audience_id TEXT NOT NULL, date TEXT NOT NULL, PRIMARY KEY (audience_id, date))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private val LOCK = Any()
    }
}
