package ai.numbereight.sdk

/**
 * Parameters of a subscription, held as the engine filter they make. Filters are joined with `|`
 * and are applied in that order.
 */
class Parameters private constructor(private val filter: String) {
    fun getFilter(): String = filter

    /**
     * Joins this filter with the other's. An empty filter adds nothing.
     */
    infix fun and(other: Parameters): Parameters =
        Parameters(listOf(filter, other.filter).filter { it.isNotEmpty() }.joinToString("|"))

    companion object {
        /**
         * Every value as it is published: no filter.
         */
        @JvmField
        val SENSITIVITY_REAL_TIME = Parameters("")

        @JvmStatic
        fun withFilter(filter: String) = Parameters(filter)
    }
}
