package ai.numbereight.audiences.live

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.types.NEType

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

/**
 * Follows the topics that define the live audiences ([LiveAudienceCatalog]): it keeps the current
 * value of each, and records each audience the values make active as observed today.
 */
class LiveAudienceTracker(context: Context, parameters: Map<String, Parameters>) {
    val taskQueue = TaskQueue(ObservationsDatabase(context))

    /**
     * The current value of each topic, read and written under its own lock.
     */
    val topics: MutableMap<String, String> = TreeMap()

    val subscriber = NumberEight()

    var running = true

    init {
        applyParameters(parameters)
    }

    /**
     * The ids of the audiences whose every context value is one of these topics' values.
     */
    fun activeIds(topics: Map<String, String>): Set<String> = LiveAudienceCatalog.audiences
        .filter { audience -> audience.context.all { (topic, value) -> topics[topic] == value } }
        .map { it.id }
        .toSet()

    /**
     * Subscribes to these topics in place of the ones before.
     */
    fun applyParameters(parameters: Map<String, Parameters>) {
        subscriber.unsubscribeFromAll()
        for ((topic, topicParameters) in parameters) {
            subscriber.subscribeTo<NEType>(topic, topicParameters) { glimpse ->
                update(topic, glimpse.mostProbable.value)
            }
        }
    }

    private fun update(topic: String, value: String) {
        val ids = activeIds(synchronized(topics) {
            topics[topic] = value
            TreeMap(topics)
        })
        if (ids.isEmpty()) return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        taskQueue.execute("Record Observations") { database ->
            for (id in ids) {
                database.execSQL("INSERT OR IGNORE INTO observations (audience_id, date) VALUES (?, ?)", arrayOf(id, today))
            }
        }
    }

    companion object {
        /**
         * Every topic the catalog's audiences are defined by, each with every value as it is
         * published.
         */
        @JvmStatic
        val defaultParameters: Map<String, Parameters> = LiveAudienceCatalog.audiences
            .flatMap { it.context.keys }
            .associateWith { Parameters.SENSITIVITY_REAL_TIME }
    }
}
