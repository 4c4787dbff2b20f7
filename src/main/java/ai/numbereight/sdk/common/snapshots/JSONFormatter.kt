/*
 * Formats a map as JSON text through org.json's JSONObject.
 */
package ai.numbereight.sdk.common.snapshots

import org.json.JSONObject

class JSONFormatter<R>
@JvmOverloads constructor(
    private val indentSpaces: Int? = null
) : IFormatter<R> {
    override fun format(state: Map<String, R>): String {
        val json = JSONObject(state)
        // A null indent gives compact single-line output, and any set value pretty-prints with
        // that many spaces.
        return if (indentSpaces != null) {
            json.toString(indentSpaces)
        } else {
            json.toString()
        }
    }
}
