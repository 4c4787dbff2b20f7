package ai.numbereight.insights.logging

import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event

import android.content.ContentValues
import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a session's events to `sessiondata`.
 */
class SessionWriter(@Suppress("UNUSED_PARAMETER") context: Context, private val database: Database) {

    /**
     * Opens the store for writing; throws if it can't be.
     */
    fun open() {
        synchronized(database.lock) { database.writableDatabase }
    }

    /**
     * Writes the event as a row like {"type":"NEActivity","payload":{"timestamp":...,
     * "values":[{"value":"walking","confidence":0.9},...]}}. With [mostProbableOnly], only the most
     * probable value is kept, without its confidence. Nothing is written without a session.
     */
    fun log(event: Event, sessionId: String?, state: JSONObject, mostProbableOnly: Boolean) {
        if (sessionId == null) return
        val values = JSONArray()
        if (mostProbableOnly) {
            values.put(JSONObject().put("value", serialize(event.value())))
        } else {
            event.values().forEach {
                values.put(JSONObject().put("value", serialize(it.value)).put("confidence", it.confidence))
            }
        }
        val data = JSONObject()
            .put("type", event.value().javaClass.simpleName)
            .put("payload", JSONObject().put("timestamp", event.timestamp()).put("values", values))

        database.execute("Log Event") { db ->
            val row = ContentValues().apply {
                put("session", sessionId)
                put("data", data.toString())
                put("state", state.toString())
                put("timestamp", event.timestamp())
            }
            db.insertOrThrow("sessiondata", null, row)
        }
    }

    private fun serialize(value: Any): Any = if (value is NEType) value.serialize() else value
}
