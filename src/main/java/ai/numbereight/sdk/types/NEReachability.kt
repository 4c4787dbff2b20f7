package ai.numbereight.sdk.types

/**
 * The device's network connection, e.g. "wifi" or "cellular", and whether it is metered.
 */
class NEReachability(value: String, private val metered: Boolean) : NEType(value) {
    fun isMetered(): Boolean = metered
}
