package ai.numbereight.insights

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.content.Context

import org.json.JSONArray

/**
 * A container for internal extension methods to the
 * Audience Insights module for NumberEight SDK
 */
internal object AudiencesExtension {

    private const val LOG_TAG = "AudiencesExtension"
    private const val PREFS_NAME = "ai.numbereight.audiences"

    private var audienceMemberships_: JSONArray? = null

    /**
     * The cached Audience memberships as a [JSONArray]. The backing property
     * is stored in shared preferences when set, so that it can persist
     * between sessions.
     */
    var audienceMemberships: JSONArray?
        get() {
            // A value loaded from preferences is never stored back here, so until the setter runs,
            // every read parses the stored JSON again.
            audienceMemberships_?.let { return it }
            Insights.context?.let { context ->
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                try {
                    // A missing key yields an empty array, not null. Null comes only from a
                    // missing context or unreadable JSON.
                    val cachedMemberships = prefs.getString("memberships", "[]")
                    return JSONArray(cachedMemberships)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Could not read cached Audience memberships", e)
                }
            }
            return null
        }
        set(value) {
            // With no context, the value is kept in memory only and is lost with the process.
            // Writing null removes the key, so a later read falls back to an empty array.
            Insights.context?.let { context ->
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("memberships", value?.toString())
                    .apply()
            }
            audienceMemberships_ = value
        }

    /**
     * Wrapper to allow access to [Insights._initializeRecording] in
     * extension modules.
     */
    fun _initializeInsights(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        Insights._initializeRecording(apiToken, config)
    }
}

/**
 * How Insights hands out [AudiencesExtension] to the extension modules, as in
 * `Insights.ext.audienceMemberships`.
 */
internal val Insights.ext: AudiencesExtension
    get() = AudiencesExtension
