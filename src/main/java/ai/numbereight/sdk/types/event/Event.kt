package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.types.NEType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One value published on a topic, stamped with the time it was made. It holds its values with
 * their confidences; one made here holds a single value of confidence 1.
 *
 * @param name Names where the event comes from, e.g. "Sensor.publish".
 */
class Event private constructor(val name: String, private val values: List<Item>) {
    class Item(val value: Any, val confidence: Double)

    private val time = Date()

    /**
     * An event of a plain number, as sensors read them.
     */
    constructor(name: String, value: Double) : this(name, listOf(Item(value, 1.0)))

    constructor(name: String, value: NEType) : this(name, listOf(Item(value, 1.0)))

    fun values(): List<Item> = values

    /**
     * The most probable value.
     */
    fun value(): Any = values.maxBy { it.confidence }.value

    /**
     * The time the event was made, in ISO 8601 with milliseconds and the zone offset, e.g.
     * "2024-05-01T09:30:00.000+01:00".
     */
    fun timestamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(time)
}
