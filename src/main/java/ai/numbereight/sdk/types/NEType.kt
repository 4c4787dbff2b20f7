package ai.numbereight.sdk.types

/**
 * A context value that the engine publishes on a topic, such as the user's activity.
 *
 * @param value The state the value names, e.g. "walking" for an activity.
 */
abstract class NEType(val value: String) {
    /**
     * The value as text, as snapshots show it.
     */
    fun serialize(): String = value
}
