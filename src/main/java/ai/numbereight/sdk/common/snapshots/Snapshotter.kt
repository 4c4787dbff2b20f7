/*
 * Keeps the latest glimpse per topic and turns that state into snapshots. Construction calls
 * resume(), which subscribes each topic in topics through its own NumberEight instance, using the
 * filter found in filters. While the Snapshotter is not paused, updateState stores each update.
 * pause() unsubscribes from everything but keeps the stored glimpses, so later snapshots still
 * show the last values. takeSnapshot passes every stored entry through an ITranslator into a
 * Snapshot, which renders as compact JSON unless a formatter is given.
 */
package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

open class Snapshotter(
    var topics: List<String>,
    var filters: Map<String, String>
) : ISnapshotter {
    companion object {
        @JvmStatic
        val defaultTopics = listOf(
            NumberEight.kNETopicActivity,
            NumberEight.kNETopicDevicePosition,
            NumberEight.kNETopicIndoorOutdoor,
            NumberEight.kNETopicPlace,
            NumberEight.kNETopicReachability,
            NumberEight.kNETopicSituation,
            NumberEight.kNETopicTime,
            NumberEight.kNETopicWeather,
        )

        @JvmStatic
        val defaultFilters = mapOf(
            NumberEight.kNETopicActivity to Parameters.withFilter("movavg:20s|uniq"),
            NumberEight.kNETopicDevicePosition to Parameters.withFilter("movavg:10s|uniq"),
            NumberEight.kNETopicIndoorOutdoor to Parameters.withFilter("movavg:20s|uniq"),
            NumberEight.kNETopicPlace to Parameters.withFilter("hyst:10s"),
            NumberEight.kNETopicReachability to Parameters.withFilter("hyst:20s|uniq"),
            NumberEight.kNETopicSituation to Parameters.withFilter("hyst:20s|uniq"),
            NumberEight.kNETopicTime to Parameters.withFilter("uniq"),
            NumberEight.kNETopicWeather to Parameters.withFilter("uniq")
        )
    }

    private val ne = NumberEight()
    private val state: ConcurrentMap<String, Glimpse<NEType>> = ConcurrentHashMap()
    /**
     * Starts true so that the resume() call in init sees a true-to-false change and subscribes.
     * Because compareAndSet is used, pause() and resume() act only on a real state change, and
     * repeated calls do nothing.
     */
    private val paused = AtomicBoolean(true)

    init {
        resume()
    }

    override fun pause() {
        if (paused.compareAndSet(false, true)) {
            ne.unsubscribeFromAll()
        }
    }

    /**
     * Final because init calls it, before any subclass constructor has run.
     */
    final override fun resume() {
        if (paused.compareAndSet(true, false)) {
            topics.forEach { topic ->
                ne.subscribeTo(
                    topic,
                    Parameters.withFilter(filters[topic] ?: "")
                ) {
                    updateState(topic, it)
                }
            }
        }
    }

    protected open fun updateState(topic: String, glimpse: Glimpse<NEType>) {
        // Updates that arrive while paused are dropped, so the stored state changes only while
        // subscribed.
        if (!paused.get()) {
            state[topic] = glimpse
        }
    }

    override fun <R> takeSnapshot(translator: ITranslator<R>): Snapshot<R> {
        // Reads the concurrent map without a lock, so one snapshot can mix glimpses from different
        // moments. If the translator gives two topics the same key, toMap keeps the later one.
        return Snapshot(state.asIterable().map { e ->
            translator.translate(e.key, e.value)
        }.toMap())
    }

    override fun takeSnapshot(): Snapshot<String> {
        return takeSnapshot(SerializingTranslator())
    }

    class Snapshot<R> internal constructor(private val state: Map<String, R>) : ISnapshot<R> {
        override fun toDict(): Map<String, R> = state

        override fun toString(): String {
            return JSONFormatter<R>().format(state)
        }

        override fun toString(formatter: IFormatter<R>): String {
            return formatter.format(state)
        }
    }
}
