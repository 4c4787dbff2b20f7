package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.types.NEType

/**
 * What a subscriber receives of an event: its values with their confidences, and the topic they
 * were published on.
 */
class Glimpse<T : NEType>(private val values: List<ValuePair<T>>, val topic: String) {
    class ValuePair<T>(val value: T, val confidence: Double)

    /**
     * The value of the highest confidence.
     */
    val mostProbable: T
        get() = values.maxBy { it.confidence }.value
}
