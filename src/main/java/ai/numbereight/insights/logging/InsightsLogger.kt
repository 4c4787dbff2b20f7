/*
 * Records engine events for the configured topics into a local SQLite store as per-session rows,
 * alongside lifecycle and marker rows, and posts them to the Insights API. start() opens a
 * session, first closing any earlier one at its last heartbeat, and writes metadata before
 * launching UploadCoroutine. That coroutine's callback either installs the writer, subscribes the
 * topics and starts a heartbeat, or deletes the session's data. TopicCallback writes each event,
 * and stop() cancels subscriptions and the heartbeat and records an end row. `lock` guards the
 * shared session state, and a mutex makes upload() run one call at a time.
 */
package ai.numbereight.insights.logging

import ai.numbereight.insights.AudiencesExtension
import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.HTTPRequest
import ai.numbereight.sdk.platform.HTTPResponse
import ai.numbereight.sdk.platform.HTTPService
import ai.numbereight.sdk.platform.NEHTTPMethod
import ai.numbereight.sdk.types.event.Event

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.Locale
import java.util.Timer
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as a process lifecycle observer only while a session runs, so foreground and
 * background changes become lifecycle rows.
 */
public class InsightsLogger(
    private val apiToken: NumberEight.APIToken,
    private val ne: Engine
): LifecycleObserver {

    internal val database = Database(apiToken.context)
    /**
     * Assigned only inside start's success callback, before any topic is subscribed, so
     * TopicCallback never reads it uninitialised.
     */
    private lateinit var writer: SessionWriter
    /**
     * cancelJobs() cancels every job in this list and then empties it.
     */
    internal val jobs = mutableListOf<Job>()

    /**
     * Set on a successful start and cancelled by stop(); it stays null if stop() comes before
     * start's callback.
     */
    private var heartbeatTimer: Timer? = null

    /**
     * The SupervisorJob keeps one failing child from cancelling the other coroutines in this
     * scope.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * False until a start succeeds, then copied from the config and passed to the writer with each
     * event.
     */
    private var mostProbableOnly: Boolean = false
    /**
     * Set as soon as start() creates a session, and cleared by stop() or a failed start. The
     * heartbeat and app-visibility handlers do nothing while it is null.
     */
    internal var sessionId: String? = null
    private val subscriptions = mutableListOf<Engine.Subscription>()

    /**
     * Guards starting, subscriptions, sessionId, writer and the mostProbableOnly copies across
     * callers, timer threads and engine callbacks.
     */
    internal val lock = Any()
    // One upload at a time, so that the next one reads only the rows still unsent.
    private val uploading = Mutex()
    private var starting: Boolean = false


    /**
     * Built with false because the field above is still false here; start's success callback
     * updates it. Its value is stored as the state column of every row.
     */
    private val state = LoggingState(mostProbableOnly)

    /**
     * Looked up again on each access. Only the "lastSession" and "lastHeartbeat" keys are used
     * here.
     */
    internal val preferences: SharedPreferences
        get() = apiToken.context.getSharedPreferences(
            Insights.PREFS_NAME,
            Context.MODE_PRIVATE
        )


    /**
     * Stays true from the moment start() begins until its callback runs, so a second start() in
     * that window is a no-op, and a stop() in it ends the session before anything is subscribed.
     * With an empty topic list, this reads false once start completes.
     */
    public val isLogging: Boolean
        get() = synchronized(lock) { starting || !subscriptions.isEmpty() }

    public companion object {

        /**
         * Returns one subscription per topic, in config.topics order; a topic with no entry in
         * filters is subscribed with a null filter.
         */
        private fun subscribeTopics(logger: InsightsLogger, config: RecordingConfig): List<Engine.Subscription> =
            config.topics.map { topic ->
                // If .mostProbableOnly then the filter is modified here so that uncertainties are not
                // logged.
                val filter: String? = config.filters[topic]?.let{f ->
                    if (!config.mostProbableOnly) return@let f
                    // Unique and hysteresis filters
                    @Suppress("RegExpRedundantEscape")
                    val modifiedFilter = f.replace("(uniq(?:ue)?)(?::(?:\\d+(,\\w+)?)?)?()".toRegex(),
                        "\$1:1\$2")
                        .replace("(hyst(?:eresis)?):(\\d+(?:h|ms|m|s|us|μs|ns))(?:,\\d+(,\\w+)?)?()".toRegex(),
                            "\$1:\$2,1\$3")

                    // Tracing the defaults: "hyst:20s|uniq" becomes "hyst:20s,1|uniq:1", and
                    // "place"'s "hyst:10s" becomes "hyst:10s,1". An existing count is replaced, so
                    // "uniq:5" becomes "uniq:1".
                    if (f != modifiedFilter) {
                        // Only logged if actually modified.
                        Log.d("InsightsLogger", "Filter for $topic modified (mostProbableOnly = true): $f => $modifiedFilter")
                    }
                    return@let modifiedFilter
                }

                logger.ne.subscribe(topic, filter, Engine.Callback(TopicCallback(logger)))
            }
    }



    internal data class DeviceData(
        val packageName: String,
        val deviceId: String?
    )

    /**
     * Shares one writer, session id and state across all topics; it is built per topic but holds
     * only the logger.
     */
    private class TopicCallback(
        val logger: InsightsLogger
    ): (String, Event) -> Unit {
        override fun invoke(topic: String, event: Event) {
            // Holding the lock keeps an event write from interleaving with stop() clearing
            // sessionId.
            synchronized(logger.lock) {
                logger.writer.log(event, logger.sessionId,
                    logger.state.value,
                    mostProbableOnly = logger.mostProbableOnly)
            }
        }
    }

    public fun stop() {
        synchronized(lock) {
            // isLogging also reads true while starting. A stop() in that window clears sessionId,
            // and start's callback then skips subscribing.
            if (!isLogging) return // logging already stopped

            heartbeatTimer?.cancel()

            // Lifecycle observers are changed on the main thread, so this is posted rather than
            // run under the lock.
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            }

            subscriptions.forEach {
                it.cancel()
            }
            subscriptions.clear()

            // Clearing the keys stops the next startSession() from writing a second end row for
            // this session.
            sessionId?.let { sessionId ->
                preferences.edit()
                    .putString("lastSession", null)
                    .putString("lastHeartbeat", null)
                    .apply()

                // Record a timestamp for the session was ended
                logLifecycle(sessionId, "end", Event("", 0.0).timestamp())
            }
            sessionId = null

            Log.i("InsightsLogger", "Logging stopped.")
        }
    }

    /**
     * Triggered by the process-wide ON_STOP; it writes a row only while a session id is set.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public fun onAppBackgrounded() {
        sessionId?.let {
            logLifecycle(
                sessionId = it,
                id = "app_in_background",
                timestamp = Event("", 0.0).timestamp()
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public fun onAppForegrounded() {
        sessionId?.let {
            logLifecycle(
                sessionId = it,
                id = "app_in_foreground",
                timestamp = Event("", 0.0).timestamp()
            )
        }
    }

    /**
     * Steps run in this order: close the previous session, write this session's metadata, write
     * the start row, then record it in preferences. If the previous session has no stored
     * heartbeat, no end row is written for it.
     */
    private fun startSession(deviceData: DeviceData): String {

        preferences.getString("lastSession", null)?.let { lastSession ->

            preferences.getString("lastHeartbeat", null)?.let { lastHeartbeat ->
                // End the previous session at its last recorded heartbeat
                logLifecycle(lastSession, "end", lastHeartbeat)
            }
        }

        // Root locale keeps the upper-casing of the hex digits independent of the device language.
        val newSession = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        val timestamp = Event("", 0.0).timestamp()

        database.execute(
            "Write Metadata",
            MetadataWriter(deviceData, newSession)
        )

        logLifecycle(newSession, "start", timestamp)

        // Remember which session we're logging to
        // The previous session's heartbeat is dropped, so it can never close this one.
        preferences.edit().putString("lastSession", newSession).putString("lastHeartbeat", null).apply()

        return newSession
    }

    public fun start(
        config: RecordingConfig,
        callback: ((success: Boolean, error: Exception?) -> Unit)?
    ) {
        synchronized(lock) {
            // A call while logging or starting returns without ever invoking callback.
            if (isLogging) return // alreadyLogging

            starting = true

            // Kept local until success, so a failed start never replaces the field that
            // TopicCallback uses.
            val writer = SessionWriter(apiToken.context, database)

            val deviceData = DeviceData(
                packageName = apiToken.context.packageName,
                deviceId = config.deviceId
            )

            // The session and its start row exist before the upload result is known; the failure
            // branch below deletes them.
            val session = startSession(deviceData)
            sessionId = session

            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            }

            // The launch result is not kept, so this coroutine is not in jobs or scope.
            GlobalScope.launch(
                block = UploadCoroutine(
                    writer = writer,
                    deviceData = deviceData,
                    callback = object : (Boolean, Exception?) -> Unit {
                        override fun invoke(success: Boolean, error: Exception?) {
                            synchronized(lock) {
                                if (success) {
                                    // Recording started successfully, start a timer to log heartbeats
                                    this@InsightsLogger.writer = writer
                                    mostProbableOnly = config.mostProbableOnly
                                    state.mostProbableOnly = config.mostProbableOnly
                                    // A stop() while starting has already ended this session,
                                    // so nothing is subscribed and no heartbeat is started.
                                    if (sessionId == session) {
                                        // Subscribes only if no stop() or newer start replaced the
                                        // session while the upload ran.
                                        subscriptions.addAll(subscribeTopics(this@InsightsLogger, config))
                                        // Runs on a daemon thread, first at once and then every 15
                                        // s. The stored heartbeat lets a later startSession()
                                        // close this session at its last sign of life after the
                                        // process dies.
                                        heartbeatTimer = kotlin.concurrent.timer(
                                            "InsightsHeartbeat",
                                            daemon = true,
                                            initialDelay = 0,
                                            period = 15 * 1000L
                                        ) {
                                            if (sessionId == null) return@timer // logging has finished

                                            // Remember when the session was last known to be alive
                                            preferences.edit()
                                                .putString("lastHeartbeat", Event("", 0.0).timestamp())
                                                .apply()
                                        }

                                        Log.i("InsightsLogger", "Logging started.")
                                    }

                                } else {
                                    // Remove any data for this logging session
                                    try {
                                        database.deleteSession(session)
                                        // Clears the preferences only if no other session has been
                                        // recorded there since.
                                        if (session == preferences.getString("lastSession", null)) {
                                            // Removed the last recorded session
                                            preferences.edit()
                                                .putString("lastSession", null)
                                                .putString("lastHeartbeat", null)
                                                .apply()
                                        }
                                    } catch (e: Exception) {
                                        Log.e(
                                            "InsightsLogger",
                                            "An unexpected error occurred while removing temporary data.",
                                            e
                                        )
                                    }
                                    sessionId = null
                                }

                                // Call the callback
                                callback?.invoke(success, error)
                                // Cleared after callback, so isLogging still reads true inside it.
                                // With an empty topic list it reads false afterwards.
                                starting = false
                            }
                        }
                    }
            ))
        }
    }

    public fun cancelJobs() {
       jobs.forEach {
           it.cancel()
       }
        jobs.clear()
    }

    /**
     * Writes {"type":"lifecycle","payload":{"timestamp":...,"id":...}}. The state is read when the
     * queued task runs, not when this is called.
     */
    public fun logLifecycle(sessionId: String, id: String, timestamp: String) {
        Log.v("InsightsLogger", "New $id lifecycle event for session $sessionId at $timestamp")

        database.execute("Log Lifecycle") { db ->
            val data = JSONObject().apply {
                put("type", "lifecycle")
                JSONObject().apply {
                    put("timestamp", timestamp)
                    put("id", id)
                }.also { payload ->
                    put("payload", payload)
                }
            }

            val values = ContentValues().apply {
                put("session", sessionId)
                put("data", data.toString())
                put("state", state.value.toString())
                put("timestamp", timestamp)
            }
            // insertOrThrow throws on a failed insert instead of returning -1.
            db.insertOrThrow("sessiondata", null, values)
        }
    }

    /**
     * A task for [Database.enqueue] that writes a marker row, like a lifecycle one with
     * {"type":"marker","payload":{"timestamp":...,"name":...,"parameters":{...}}}.
     */
    internal fun logMarker(timestamp: String, name: String, parameters: Bundle, sessionId: String): (SQLiteDatabase) -> Unit {
        // The JSON and the state string are built at call time, so the row reflects the moment of
        // the call, not of the later write.
        val data = JSONObject().put("type", "marker").put("payload", JSONObject()
            .put("timestamp", timestamp).put("name", name).put("parameters", toJSON(parameters)))
        val state = state.value.toString()
        return { db ->
            val values = ContentValues().apply {
                put("session", sessionId)
                put("data", data.toString())
                put("state", state)
                put("timestamp", timestamp)
            }
            db.insertOrThrow("sessiondata", null, values)
        }
    }

    /**
     * Nested Bundles become nested objects. A value JSONObject.wrap cannot convert comes back
     * null, and putting null leaves the key out.
     */
    private fun toJSON(bundle: Bundle): JSONObject = JSONObject().apply {
        bundle.keySet().forEach { key ->
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            put(key, if (value is Bundle) toJSON(value) else JSONObject.wrap(value))
        }
    }

    /**
     * Sends the rows recorded so far to the Insights API, one POST per session:
     * {"session":...,"packageName":...,"deviceId":...,"rows":[{"id":...,"data":{...},
     * "state":{...},"timestamp":...},...]}. The rows of a session the API accepts (a 2xx answer) are deleted, and
     * so is its metadata once the session is over; the rest are kept for the next upload. An answer
     * holding "memberships" is cached for Audiences. The rows are read on the store's queue, so
     * rows enqueued before (a marker) go with them.
     */
    internal suspend fun upload(metered: Boolean): Unit = uploading.withLock {
        Log.d("InsightsLogger", "Uploading (metered = $metered)")
        val read = CompletableDeferred<Map<String, JSONObject>>()
        // If the task cannot be enqueued, nothing is sent. A failure inside readSessions completes
        // read exceptionally, and await() rethrows it.
        if (!database.enqueue("Read Sessions") { db -> read.completeWith(runCatching { readSessions(db) }) }) return
        for ((session, body) in read.await()) {
            // Suspends until the HTTP service answers, with the body built from the rows read
            // above.
            val response = suspendCancellableCoroutine<HTTPResponse> { continuation ->
                HTTPRequest().apply {
                    setMethod(NEHTTPMethod.POST)
                    // The "server.url" system property, when set, replaces the default base
                    // address.
                    setPath(System.getProperty("server.url", "https://insights.api.example") + "/insights/v1/sessions")
                    setHeader("Content-Type", "application/json")
                    setData(body.toString())
                }.call(object : HTTPService.RequestCallback {
                    override fun call(response: HTTPResponse) = continuation.resume(response)
                })
            }
            // A non-2xx answer keeps the session's rows for the next upload and moves on to the
            // next session.
            if (response.statusCode !in 200..299) {
                Log.w("InsightsLogger", "Upload of session $session failed with status ${response.statusCode}")
                continue
            }
            // Rows are ordered by id, so the last one has the highest id sent. Example: rows 5–9
            // are sent and row 10 is written during the POST; the delete of id <= 9 keeps row 10.
            val lastId = body.getJSONArray("rows").let { it.getJSONObject(it.length() - 1).getLong("id") }
            database.execute("Remove Uploaded Rows") { db ->
                db.delete("sessiondata", "session = ? AND id <= ?", arrayOf(session, lastId.toString()))
                // Metadata is dropped only for a session other than the current one, and only once
                // it has no rows left.
                if (session != sessionId) db.delete("sessionmeta", "session = ? AND session NOT IN (SELECT session FROM sessiondata)", arrayOf(session))
            }
            // A body that is not a JSON object, or has no "memberships" array, leaves the cached
            // memberships unchanged.
            runCatching { JSONObject(response.data.orEmpty()) }.getOrNull()?.optJSONArray("memberships")?.let {
                AudiencesExtension.audienceMemberships = it
            }
        }
    }

    /**
     * The LEFT JOIN keeps rows whose session has no metadata. Their packageName and deviceId are
     * null, so those keys are left out of the body.
     */
    private fun readSessions(db: SQLiteDatabase): Map<String, JSONObject> {
        val sessions = LinkedHashMap<String, JSONObject>()
        db.rawQuery(
            "SELECT d.id, d.session, d.data, d.state, d.timestamp, m.packageName, m.deviceId FROM sessiondata d LEFT JOIN sessionmeta m ON m.session = d.session ORDER BY d.id",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val session = cursor.getString(1)
                // The first row seen for a session creates its body. The LinkedHashMap keeps
                // sessions in the order of their lowest row id.
                val body = sessions.getOrPut(session) {
                    JSONObject().put("session", session).put("packageName", cursor.getString(5))
                        .put("deviceId", cursor.getString(6)).put("rows", JSONArray())
                }
                // data and state are stored as JSON text. A row that fails to parse throws and
                // aborts the whole read.
                body.getJSONArray("rows").put(JSONObject().put("id", cursor.getLong(0))
                    .put("data", JSONObject(cursor.getString(2))).put("state", JSONObject(cursor.getString(3)))
                    .put("timestamp", cursor.getString(4)))
            }
        }
        return sessions
    }
}
