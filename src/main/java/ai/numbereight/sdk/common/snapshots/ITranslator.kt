/*
 * Interface that maps a topic and its glimpse to a key-value pair.
 */
package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

interface ITranslator<R> {
    fun translate(originalTopic: String, glimpse: Glimpse<NEType>): Pair<String, R>
}
