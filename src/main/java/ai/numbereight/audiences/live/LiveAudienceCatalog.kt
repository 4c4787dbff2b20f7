package ai.numbereight.audiences.live

import ai.numbereight.audiences.IABAudience
import ai.numbereight.sdk.NumberEight

/**
 * The live audiences the device finds by itself. Each is defined by the context values (topic to
 * value) that make the user one of its members, and stands for the IAB audiences it lists.
 */
object LiveAudienceCatalog {
    class LiveAudience(
        val id: String,
        val name: String,
        val iabIds: List<IABAudience>,
        val context: Map<String, String>
    )

    val audiences = listOf(
        LiveAudience("live-joggers", "Joggers", listOf(IABAudience("101")),
            mapOf(NumberEight.kNETopicActivity to "running")),
        LiveAudience("live-commuters", "Commuters", listOf(IABAudience("102", listOf("commute"))),
            mapOf(NumberEight.kNETopicSituation to "commuting")),
        LiveAudience("live-home-leisure", "Leisure at Home", listOf(IABAudience("103"), IABAudience("104")),
            mapOf(NumberEight.kNETopicPlace to "home", NumberEight.kNETopicSituation to "leisure"))
    )
}
