package ai.numbereight.audiences

import java.text.ParseException

/**
 * Liveness type of the membership
 */
enum class Liveness {
    /**
     * Membership was detected recently.
     */
    LIVE,

    /**
     * Membership was detected at some point today
     */
    HAPPENED_TODAY,

    /**
     * Membership was detected at some point this week
     */
    HAPPENED_THIS_WEEK,

    /**
     * Membership was detected at some point this month
     */
    HAPPENED_THIS_MONTH,

    /**
     * Monitor the user's historical membership of this audience
     */
    HABITUAL;

    /**
     * Single-character code used in extended ids
     */
    fun code() = when(this) {
        // These codes end Membership.extendedId. They must stay distinct, or two livenesses of one
        // audience would share an extended id.
        LIVE -> 'L'
        HAPPENED_TODAY -> 'T'
        HAPPENED_THIS_WEEK -> 'W'
        HAPPENED_THIS_MONTH -> 'M'
        HABITUAL -> 'H'
    }

    /**
     * Serialize to a string
     */
    fun serialize() = when(this) {
        // Each string must match a case in unserialize, or a serialized value fails to read back.
        LIVE -> "live"
        HAPPENED_TODAY -> "today"
        HAPPENED_THIS_WEEK -> "this_week"
        HAPPENED_THIS_MONTH -> "this_month"
        HABITUAL -> "habitual"
    }

    companion object {
        /**
         * Unserialize a string to a LivenessType
         * @param str String containing the Liveness name (one of live, today, this_week, this_month, habitual)
         * @return The liveness type
         * @throws ParseException if the String isn't recognised
         */
        @Throws(ParseException::class)
        fun unserialize(str: String): Liveness {
            // Matching is exact and case-sensitive, so "Live" is rejected. The error offset is 0
            // because the whole string is the unit.
            return when (str) {
                "live" -> LIVE
                "today" -> HAPPENED_TODAY
                "this_week" -> HAPPENED_THIS_WEEK
                "this_month" -> HAPPENED_THIS_MONTH
                "habitual" -> HABITUAL
                else -> throw ParseException("Unknown Liveness type: $str", 0)
            }
        }
    }

}
