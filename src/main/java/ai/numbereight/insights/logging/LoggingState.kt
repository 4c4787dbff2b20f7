package ai.numbereight.insights.logging

import org.json.JSONObject

/**
 * The logger's settings that each row is written with, e.g. {"mostProbableOnly":true}.
 */
class LoggingState(var mostProbableOnly: Boolean) {
    val value: JSONObject
        get() = JSONObject().put("mostProbableOnly", mostProbableOnly)
}
