package ai.numbereight.audiences.live

import ai.numbereight.sdk.common.Log

import android.database.sqlite.SQLiteDatabase

/**
 * Runs tasks on the observations one at a time, under the database's lock.
 */
class TaskQueue(private val database: ObservationsDatabase) {
    fun interface Task {
        fun run(database: SQLiteDatabase)
    }

    /**
     * Runs the task on the caller's thread, so its results are in when this returns. A task that
     * fails is logged under its name.
     */
    fun execute(name: String, task: Task) {
        synchronized(database.lock) {
            try {
                task.run(database.writableDatabase)
            } catch (e: Exception) {
                Log.e("TaskQueue", "Task \"$name\" failed.", e)
            }
        }
    }
}
