package ai.numbereight.audiences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * IAB audience segment
 */
data class IABAudience(
    /**
     * id: the IAB audience code of the membership
     */
    val id: String,

    /**
     * extensions: list of IAB extensions applied to the membership
     */
    val extensions: List<String> = listOf()
) {

    /**
     * extendedId: the IAB audience id followed by its sorted extensions, separated by '|'
     */
    val extendedId: String = if (extensions.isNotEmpty()) {
        // Sorting makes extendedId independent of extension order, so ["b","a"] and ["a","b"] on
        // id "X" both give "X|a|b". Data class equality still compares the list in order.
        id + "|" + extensions.sorted().joinToString("|")
    } else id

    companion object {

        /**
         * Unserialize from a JSON string
         * @param jsonString String with Json object to parse
         * @return parsed IABAudience
         */
        @Throws(JSONException::class)
        fun unserialize(jsonString: String): IABAudience {
            return unserialize(JSONObject(jsonString))
        }

        /**
         * Unserialize list from a JSON string
         * @param jsonString String with Json array to parse
         * @return list of parsed IABAudiences
         */
        @Throws(JSONException::class)
        fun unserializeList(jsonString: String): List<IABAudience> {
            return unserialize(JSONArray(jsonString))
        }

        /**
         * Unserialize from a JSONArray
         * @param json JSONArray to parse
         * @return list parsed IABAudiences
         */
        @Throws(JSONException::class)
        fun unserialize(json: JSONArray): List<IABAudience> {
            val list = mutableListOf<IABAudience>()
            for (index in 0 until json.length()) {
                // One element that is not an object throws, so the whole list fails with no
                // partial result.
                list.add(unserialize(json.getJSONObject(index)))
            }
            return list
        }

        /**
         * Unserialize from a JSONObject
         * @param json JSONObject to parse
         * @return parsed IABAudience
         */
        @Throws(JSONException::class)
        fun unserialize(json: JSONObject): IABAudience {
            val id = json.getString("id")
            val extensions = mutableListOf<String>()
            // The "extensions" key is required even though the constructor defaults it. A missing
            // key throws instead of giving an empty list.
            val extensionsArray = json.getJSONArray("extensions")
            for (index in 0 until extensionsArray.length()) {
                extensions.add(extensionsArray.getString(index))
            }

            return IABAudience(id, extensions)
        }
    }

    /**
     * Serialize IABAudience to a JSON string
     * @return JSON string representing IABAudience
     */
    @Throws(JSONException::class)
    fun serialize(): String {
        return serializeToObject().toString()
    }

    /**
     * Serialize IABAudience to a JSONObject
     * @return JSONObject representing IABAudience
     */
    @Throws(JSONException::class)
    fun serializeToObject() : JSONObject {
        val iabObject = JSONObject()
        iabObject.put("id", id)

        val extensionsArray = JSONArray()
        // Extensions are written in stored order, not sorted, so unserialize gets back the same
        // list.
        extensions.forEach { extensionsArray.put(it) }
        iabObject.put("extensions", extensionsArray)
        return iabObject
    }
}
