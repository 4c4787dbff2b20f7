package ai.numbereight.audiences.live

import ai.numbereight.audiences.Liveness
import ai.numbereight.audiences.Membership

/**
 * A live audience found in the observations, with its age: the days since it was last observed
 * (0 for today).
 */
class LiveAudienceResult(val id: String, val age: Int) {
    /**
     * The membership of this audience as the catalog defines it, or null if the catalog doesn't
     * have it. It happened today at age 0, this week under 7 days, else this month.
     */
    fun toMembership(): Membership? = LiveAudienceCatalog.audiences.firstOrNull { it.id == id }?.let {
        val liveness = when {
            age == 0 -> Liveness.HAPPENED_TODAY
            age < 7 -> Liveness.HAPPENED_THIS_WEEK
            else -> Liveness.HAPPENED_THIS_MONTH
        }
        Membership(it.id, it.name, it.iabIds, liveness)
    }
}
