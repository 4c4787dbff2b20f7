package ai.numbereight.sdk.common

import ai.numbereight.sdk.common.exceptions.InvalidQoSLevelAdjust

class QoSLevel {

    @Suppress("UNUSED")
    private var mNativeHandle: Long = 0

    init {
        create()
    }

    private external fun create()

    private external fun destroy()

    /**
     * Releases the native object once this instance is garbage collected.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * The minimum frequency we'd like to get data event
     */
    @set:Throws(InvalidQoSLevelAdjust::class)
    var minFrequency: Double external get external set

    /**
     * The maximum frequency we'd like to get data event
     */
    @set:Throws(InvalidQoSLevelAdjust::class)
    var maxFrequency: Double external get external set

    external fun isDefault(): Boolean

    external fun toFilterStr(): String

    public external override fun equals(other: Any?): Boolean

    override fun hashCode(): Int {
        // Combines both frequencies. For example, levels with equal min and max frequencies
        // produce the same hash.
        return minFrequency.hashCode() * 31 + maxFrequency.hashCode()
    }

    companion object {
        /**
         * Builds a level from two existing ones in native code.
         */
        @JvmStatic
        external fun combineLevels(left: QoSLevel, right: QoSLevel): QoSLevel
    }
}
