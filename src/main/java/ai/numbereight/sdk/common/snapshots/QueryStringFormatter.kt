/*
 * Joins map entries as key=value pairs separated by '&', with no URL-encoding.
 */
package ai.numbereight.sdk.common.snapshots

class QueryStringFormatter<R> : IFormatter<R> {
    override fun format(state: Map<String, R>): String {
        // An empty map yields an empty string, and the entries keep the map's iteration order.
        return state.entries.fold("") { acc, it ->
            if (acc.isEmpty()) {
                "${it.key}=${it.value}"
            } else {
                "$acc&${it.key}=${it.value}"
            }
        }
    }
}
