package ai.numbereight.insights.logging

import ai.numbereight.sdk.common.Log

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Insights' SQLite store: a `sessionmeta` row per session (the app and device it was recorded on)
 * and the session's `sessiondata` rows (lifecycle, events and markers) in the order they were
 * written. Every instance shares one [lock] and one queue, so tasks on the same file never overlap.
 */
class Database(context: Context) : SQLiteOpenHelper(context, "ai.numbereight.insights.db", null, 1) {

    private companion object {
        val sharedLock = Any()

        // One thread runs the enqueued tasks, one after another.
        val queue = Executors.newSingleThreadExecutor()
    }

    val lock: Any = sharedLock

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessionmeta (session TEXT PRIMARY KEY, packageName TEXT NOT NULL, deviceId TEXT)")
        db.execSQL("CREATE TABLE sessiondata (id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT NOT NULL, data TEXT NOT NULL, state TEXT NOT NULL, timestamp TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs the task now, under the lock. A failure is logged under the task's name and not thrown.
     */
    fun execute(name: String, task: (SQLiteDatabase) -> Unit) {
        synchronized(lock) {
            try {
                task(writableDatabase)
            } catch (e: Exception) {
                Log.e("Database", "$name failed", e)
            }
        }
    }

    /**
     * Runs the task on the store's queue, after the tasks enqueued before it.
     *
     * @return false if the task could not be queued.
     */
    fun enqueue(name: String, task: (SQLiteDatabase) -> Unit): Boolean =
        try {
            queue.execute { execute(name, task) }
            true
        } catch (e: RejectedExecutionException) {
            false
        }

    /**
     * Removes a session's rows and its metadata. Errors are thrown.
     */
    fun deleteSession(session: String) {
        synchronized(lock) {
            writableDatabase.delete("sessiondata", "session = ?", arrayOf(session))
            writableDatabase.delete("sessionmeta", "session = ?", arrayOf(session))
        }
    }
}
