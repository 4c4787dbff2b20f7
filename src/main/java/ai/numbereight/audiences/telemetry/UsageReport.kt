package ai.numbereight.audiences.telemetry

import org.json.JSONArray
import org.json.JSONObject

/**
 * The usage of audiences over some days, as it is sent to the reporting API.
 */
class UsageReport(private val days: ArrayList<Day>) {
    /**
     * The usages of one day (UTC, yyyy-MM-dd), sent under the day's own random uuid.
     */
    class Day(val date: String, val uuid: String) {
        val usages = ArrayList<AudienceUsage>()
    }

    val dayCount: Int
        get() = days.size

    /**
     * The report's day of this uuid, added if the report doesn't hold it yet.
     */
    fun dayFor(date: String, uuid: String): Day =
        days.firstOrNull { it.uuid == uuid } ?: Day(date, uuid).also { days.add(it) }

    fun serialize(): String = JSONObject().put("days", JSONArray(days.map { day ->
        JSONObject()
            .put("date", day.date)
            .put("uuid", day.uuid)
            .put("usages", JSONArray(day.usages.map {
                JSONObject().put("audience_id", it.id).put("count", it.count).put("age", it.age)
            }))
    })).toString()
}
