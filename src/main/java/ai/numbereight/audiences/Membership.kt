package ai.numbereight.audiences

import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Data class containing information about a membership of an audience
 */
data class Membership(
    /**
     * id: the audience id of the membership
     */
    val id: String,

    /**
     * name: the name of the membership
     */
    val name: String,

    /**
     * iabIds: list of IAB audiences of the membership
     */
    val iabIds: List<IABAudience> = listOf(),

    /**
     * liveness: liveness handling behaviour
     *
     * @see Liveness.LIVE
     * @see Liveness.HAPPENED_TODAY
     * @see Liveness.HAPPENED_THIS_WEEK
     * @see Liveness.HAPPENED_THIS_MONTH
     * @see Liveness.HABITUAL
     *
     */
    val liveness: Liveness
) {
    /**
     * extendedId: the audience id followed by the liveness code
     */
    val extendedId: String = id + "|" + liveness.code()

    companion object {
        /**
         * Unserialize from a JSON string
         * @param jsonString String with Json object to parse
         * @return parsed Membership
         */
        @Throws(JSONException::class)
        fun unserialize(jsonString: String): Membership {
            return unserialize(JSONObject(jsonString))
        }

        /**
         * Unserialize list from a JSON string
         * @param jsonString String with Json array to parse
         * @return list of parsed Memberships
         */
        @Throws(JSONException::class)
        fun unserializeList(jsonString: String): List<Membership> {
            return unserialize(JSONArray(jsonString))
        }

        /**
         * Unserialize from a JSONArray
         * @param json JSONArray to parse
         * @return list parsed Memberships
         */
        @Throws(JSONException::class)
        fun unserialize(json: JSONArray): List<Membership> {
            val list = mutableListOf<Membership>()
            for (index in 0 until json.length()) {
                // One malformed element throws and discards the whole list.
                list.add(unserialize(json.getJSONObject(index)))
            }
            return list
        }

        /**
         * Unserialize from a JSONObject
         * @param json JSONObject to parse
         * @return parsed Membership
         */
        @Throws(JSONException::class)
        fun unserialize(json: JSONObject): Membership {
            val id = json.getString("id")
            val name = json.getString("name")
            val iabIds = mutableListOf<IABAudience>()
            // The "iab_ids" key is required despite the constructor default. A missing key throws,
            // while an empty array gives an empty list.
            val iabIdsArray = json.getJSONArray("iab_ids")
            for (index in 0 until iabIdsArray.length()) {
                iabIds.add(IABAudience.unserialize(iabIdsArray.getJSONObject(index)))
            }
            val livenessString = json.getString("liveness")
            val liveness = try {
                Liveness.unserialize(livenessString)
            } catch (e: ParseException) {
                // The ParseException is rethrown as JSONException so callers handle one error type
                // for any malformed membership. An unknown liveness therefore fails the whole
                // parse.
                throw JSONException(e.message)
            }

            // The constructor derives extendedId, so id "a1" with HABITUAL gives "a1|H".
            return Membership(id, name, iabIds, liveness)
        }
    }

    /**
     * Serialize the membership to a Json string
     * @return string version of the membership JSONObject
     */
    @Throws(JSONException::class)
    fun serialize(): String {
        return serializeToObject().toString()
    }

    /**
     * Serialize membership to JsonObject
     * @return JsonObject containing serialized Membership
     */
    @Throws(JSONException::class)
    fun serializeToObject(): JSONObject {
        val membershipObject = JSONObject()
        membershipObject.put("id", id)
        membershipObject.put("name", name)

        val iabIdsArray = JSONArray()
        iabIds.forEach {
            // Each IAB audience is nested as an object, because unserialize reads the elements
            // with getJSONObject.
            iabIdsArray.put(it.serializeToObject())
        }
        membershipObject.put("iab_ids", iabIdsArray)

        // The liveness name is written rather than its single-character code, because only the
        // name is accepted by Liveness.unserialize.
        membershipObject.put("liveness", liveness.serialize())

        return membershipObject
    }
}
