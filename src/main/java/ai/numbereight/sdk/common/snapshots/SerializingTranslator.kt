/*
 * Translator that keys each entry by either the original or the glimpse's own topic, with the most
 * probable value serialized.
 */
package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

class SerializingTranslator(val useGlimpseTopic: Boolean = false) : ITranslator<String> {
    override fun translate(originalTopic: String, glimpse: Glimpse<NEType>): Pair<String, String> {
        return Pair(
            if (useGlimpseTopic) glimpse.topic else originalTopic,
            glimpse.mostProbable.serialize()
        )
    }
}
