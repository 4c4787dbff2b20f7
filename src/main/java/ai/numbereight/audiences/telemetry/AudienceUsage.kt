package ai.numbereight.audiences.telemetry

/**
 * How many times an audience was read on a day, at one age: the rank of the membership's liveness
 * (0 live, 1 today, 2 this week, 3 this month, 4 habitual).
 */
data class AudienceUsage(val id: String, val count: Int, val age: Int)
