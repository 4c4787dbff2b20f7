package ai.numbereight.audiences

import ai.numbereight.audiences.live.LiveAudienceCatalog
import ai.numbereight.audiences.live.LiveAudienceTracker
import ai.numbereight.audiences.live.LiveAudienceResult
import ai.numbereight.audiences.live.ObservationsDatabase
import ai.numbereight.audiences.live.PostLiveAudiencesRequest
import ai.numbereight.audiences.telemetry.AudienceUsage
import ai.numbereight.audiences.telemetry.AudiencesReporter
import ai.numbereight.audiences.telemetry.ReportApiClient
import ai.numbereight.audiences.telemetry.UsageReport
import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.insights.ext
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.NumberEight.APIToken
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty

import android.content.Context
import android.database.sqlite.SQLiteException

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Manages consent and starts recording audiences.
 */
object Audiences : NumberEight.OnConsentChangeListener,
        NumberEight.DataProvider,
        IConsentable {
    private const val LOG_TAG = "Audiences"

    const val PREFS_NAME = "ai.numbereight.audiences"

    // List the required consent options
    override fun getRequiredConsentOptions() = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_USE_FOR_AD_PROFILES,
            ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
    )

    private var apiToken: APIToken? = null
    private var audiencesReporter: AudiencesReporter? = null
    private var liveAudiences: LiveAudienceTracker? = null

    internal var isRunning = false

    init {
        // This runs when the object is first accessed, registering it so performDataRemoval is
        // reached.
        NumberEight.addDataProvider(this)
    }

    /**
     * Generate an unique ID for NumberEight Audiences.
     */
    private fun generateAudiencesId(context: Context): String {
        return NumberEight.getDeviceId(context)
    }

    /**
     * Get the stored ID or generate if necessary.
     */
    private fun getAudiencesId(context: Context): String {
        // Prefer a configured device ID over our default
        val configuredDeviceId = Insights.config?.deviceId

        // A configured device ID is returned without being written to prefs.
        if (configuredDeviceId != null) {
            return configuredDeviceId
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val prefsId = prefs.getString("audiencesId", null)

        // The ID is generated once and persisted with apply(). performDataRemoval clears it, so
        // the next call generates and stores a new one.
        return prefsId ?: run {
            val newId = generateAudiencesId(context)
            prefs.edit().putString("audiencesId", newId).apply()
            newId
        }
    }

    /**
     * Returns a set of IAB audience ids for the current set of audiences active for the user.
     * @see [Memberships][Membership]
     */
    @JvmStatic
    fun getCurrentIabIds(): Set<String> {
        return currentMemberships
                .flatMap { it.iabIds }
                .map { it.id }
                .toSet()
    }

    /**
     * Returns a string formatted set of IAB audience ids for the current set of audiences active for the user.
     * @see [Memberships][Membership]
     */
    @JvmStatic
    fun getCurrentExtendedIabIds(): Set<String> {
        return currentMemberships
            .flatMap { it.iabIds }
            .map { it.extendedId }
            .toSortedSet()
    }

    /**
     * Returns a set of audience ids for the current set of audiences active for the user.
     * @see [Memberships][Membership]
     */
    @JvmStatic
    val currentIds: Set<String>
        get() = currentMemberships.map { it.id }.toSortedSet()

    /**
     * Returns a string formatted set of audience ids for the current set of audiences active for the user.
     * @see [Memberships][Membership]
     */
    @JvmStatic
    fun getCurrentExtendedIds(): Set<String> {
        return currentMemberships.map { it.extendedId }.toSortedSet()
    }

    /**
     * Returns a set of audiences active for the user.
     */
    @JvmStatic
    val currentMemberships: Set<Membership>
        get() {
            // Retrieve any audiences available from NumberEight Insights -
            // they're available at this point if we have consent.
            val memberships = fetchMemberships()

            // Pass the current memberships to the reporter.
            audiencesReporter?.record(memberships)

            return memberships
        }

    private fun fetchMemberships(): Set<Membership> {
        // Retrieve any known Insights audience memberships. Failures here may be
        // from either parsing errors or errors in retrieving data, so we just leave
        // the list blank. This shouldn't prevent the device-generated audiences from
        // being returned.
        val insightsMemberships = try {
            // A null value from Insights is treated as no memberships. Any exception yields an
            // empty set, so live memberships are still returned.
            val serializedAudiences = Insights.ext.audienceMemberships ?: JSONArray()
            Membership.unserialize(serializedAudiences).toSet()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Unable to parse memberships", e)
            setOf<Membership>()
        }

        // Retrieve live audiences.
        val localMemberships = liveAudiences?.let { tracker ->
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())

            var postLiveResult: List<LiveAudienceResult> = emptyList()
            // The callback assigns postLiveResult, and the code below reads whatever it holds once
            // execute returns. If the callback has not run by then, it is still the empty list.
            tracker.taskQueue.execute(
                "Retrieve Post-Live Audiences",
                PostLiveAudiencesRequest(today) { postLiveResult = it }
            )

            // Find the audiences that have happened today from a copy of the current topics.
            val topics = synchronized(tracker.topics) {
                // The topics are copied under the lock so activeIds works on a snapshot without
                // holding tracker.topics.
                TreeMap(tracker.topics)
            }

            val happenedTodayIds = tracker.activeIds(topics)

            postLiveResult.mapNotNull{
                // Try to get the Membership information for each live audience result
                it.toMembership()?.let{ membership ->
                    // If the result has age 0 and its audience has happened today, mark it
                    // as live; otherwise keep its own Liveness.
                    val liveness = if (it.age == 0 && membership.id in happenedTodayIds) {
                        Liveness.LIVE
                    } else {
                        membership.liveness
                    }

                    Membership(membership.id, membership.name, membership.iabIds, liveness)
                }
            }
            .union(
                // For any audience in an active topic that hasn't yet made it to the post audiences
                // we should also mark these as live.
                happenedTodayIds.map{ id ->
                    LiveAudienceCatalog.audiences
                        .firstOrNull { liveAudience -> liveAudience.id == id }
                        ?.let { liveAudience ->
                            Membership(id, liveAudience.name, liveAudience.iabIds, Liveness.HAPPENED_TODAY)
                        }
                }.filterNotNull()
                .map{
                    // Copy each of these into a plain Membership marked as live.
                    Membership(it.id, it.name, it.iabIds, Liveness.LIVE)
                }
            )
        } ?: emptySet<Membership>()

        // Remove all of the duplicated Insights audiences which overlap with those returned by Live.
        val localMembershipIds = localMemberships.map{ it.id }

        // When an id appears in both sources, the live entry wins and the Insights entry is
        // dropped. With no tracker, localMemberships is empty and only Insights memberships are
        // returned.
        return localMemberships union insightsMemberships.filterNot{ insightMembership ->
            localMembershipIds.contains(insightMembership.id)
        }
    }

    /**
     * Pause the Audiences Recorder. Use this method when the device may be momentarily backgrounded.
     * A bit like the counterpart startRecording() method, this SHOULD be linked to some other
     * onPause() method, e.g. the activity's onPause() method.
     */
    @JvmStatic
    fun pauseRecording() {
        Insights.pauseRecording()
        audiencesReporter?.running = false
        liveAudiences?.also {
            it.running = false
            it.subscriber.unsubscribeFromAll()
        }
        isRunning = false
    }

    /**
     * Stop recording, usually when the app is closing. A bit like the counterpart startRecording()
     * method, this SHOULD be linked to some other onDestroy() method, e.g. the activity's onDestroy()
     * method.
     *
     * This method also stops listening to consent changes, which is why [NumberEight.OnConsentChangeListener]
     * is removed here.
     */
    @JvmStatic
    fun stopRecording() {
        // Removing the listener means a later consent grant will not restart recording.
        // pauseRecording keeps it, so consentChanged can resume.
        NumberEight.removeOnConsentChangeListener(this)
        Insights.stopRecording()
        audiencesReporter?.running = false
        liveAudiences?.also {
            it.running = false
            it.subscriber.unsubscribeFromAll()
        }
        isRunning = false
    }

    /**
     * Start recording audiences. Resumes the Audiences Recorder, or starts
     * from a stopped state. This method SHOULD be linked to some other
     * onResume() method, e.g. the activity's onResume() method.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(apiToken: APIToken, onStart: NumberEight.OnStartListener? = null) {
        // Use default topics within the Audiences package
        startRecording(apiToken, LiveAudienceTracker.defaultParameters, onStart)
    }

    /**
     * Start recording audiences. Resumes the Audiences Recorder, or starts
     * from a stopped state. This method SHOULD be linked to some other
     * onResume() method, e.g. the activity's onResume() method.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(apiToken: APIToken,
                       parameters: Map<String, Parameters>,
                       onStart: NumberEight.OnStartListener? = null) {
        // Give a default callback for responding to the result of trying to start the SDK.
        val listener = onStart ?: object : NumberEight.OnStartListener {
            override fun onFailure(ex: Exception) {
                if (ex is ConsentException) {
                    Log.w(LOG_TAG, ex.message.toString())
                } else {
                    Log.e(LOG_TAG, "NumberEight Audiences failed to start.", ex)
                }
            }

            override fun onSuccess() {
                Log.i(LOG_TAG, "NumberEight Audiences started successfully.")
            }
        }

        // Listen out for consent changes
        NumberEight.addOnConsentChangeListener(this)

        // Create the reporter going forward, or reuse the existing one.
        val audiencesReporter = run {
            // An existing reporter is reused and keeps the token it was built with. Only
            // Audiences.apiToken is replaced, and consentChanged restarts with that stored token.
            Audiences.audiencesReporter ?: AudiencesReporter(
                    apiToken,
                    ReportApiClient(apiToken)
            )
        }.also {
            Audiences.apiToken = apiToken
            Audiences.audiencesReporter = it
        }

        // Create an instance of the live audience tracker
        liveAudiences = liveAudiences?.run {
            if (!running) {
                running = true
                applyParameters(parameters)
            }

            this
        } ?: LiveAudienceTracker(apiToken.context, parameters)

        // Get the ID to record Insights under
        val audiencesId = getAudiencesId(apiToken.context)

        // Use an existing configuration if one is defined, otherwise make a new one.
        val config = Insights.config ?: RecordingConfig().apply {
            // Stop the weather topic from being recorded by default.
            this.topics -= "weather"
            // Set to upload without the need for wifi.
            this.uploadWithWifiOnly = false
        }

        // Instantiate Insights if it's not been initialized with the current configuration.
        if (config.deviceId != audiencesId) {
            Insights.stopRecording()
            config.deviceId = audiencesId
            Insights.ext._initializeInsights(apiToken, config)
        }

        // Retrieve the consent options.
        val options = NumberEight.consentOptions

        // By this point the consent listener, reporter, tracker and Insights config are already in
        // place. Without consent, only Insights recording and the success path are skipped, and
        // isRunning stays false.
        if (options.hasRequiredConsent(this)) {
            Insights.startRecording(apiToken, config, onStart)

            // Retrieve any audiences available from NumberEight Audiences -
            // they're available at this point if we have consent.
            val memberships = fetchMemberships()

            with (audiencesReporter) {
                // Mark that we're (re)starting a client's report.
                running = true

                // Start uploading any complete daily usage reports.
                val untilDate = Date()
                // getAndSet(true) claims the upload slot in one step, so a second start while an
                // upload is in flight skips uploading instead of sending the same days twice.
                if (uploading.getAndSet(true)) {
                    Log.d("AudienceReporter", "Audience report upload in progress, skipping.")
                } else if (!running) {
                    Log.d("AudienceReporter", "Cannot upload report as the Audience Reporter is not running.")
                    uploading.set(false)
                } else {
                    // Collect the usage of every day before the given date that has not been uploaded.
                    val report = try {
                        val readableDatabase = database.readableDatabase
                        val until = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.format(untilDate)
                        // Only days strictly before today (UTC) that have no uploaded_at are read,
                        // so the day still being counted is never sent. Rows are grouped by date
                        // and day uuid through dayFor.
                        readableDatabase.rawQuery(
                            "\n                SELECT r.date, r.audience_id, r.count, r.age, d.uuid\n                    FROM audiencereporting r\n                    INNER JOIN audiencedays d\n                        ON d.date = r.date\n                    WHERE d.date < ?1\n                    AND d.uploaded_at IS NULL\n            ",
                            arrayOf(until)
                        ).use { cursor ->
                            val usageReport = UsageReport(ArrayList())
                            while (cursor.moveToNext()) {
                                val date = cursor.getString(cursor.getColumnIndexOrThrow("date"))
                                val id = cursor.getString(cursor.getColumnIndexOrThrow("audience_id"))
                                val count = cursor.getInt(cursor.getColumnIndexOrThrow("count"))
                                val age = cursor.getInt(cursor.getColumnIndexOrThrow("age"))
                                val uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                                usageReport.dayFor(date, uuid).usages.add(AudienceUsage(id, count, age))
                            }
                            usageReport
                        }
                    } catch (e: Exception) {
                        Log.e("AudienceReporter", "Database error when reading report.", e)
                        UsageReport(ArrayList())
                    }

                    val until = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(untilDate)
                    Log.d("AudienceReporter", "Uploading report with ${report.dayCount} days of usage, until $until.")
                    // The upload runs on the reporter's scope, so startRecording does not wait on
                    // the network.
                    scope.launch {
                        uploadReport(report, untilDate)
                    }
                }

                // Set up the reporter with the current memberships.
                if (!setUp(memberships, false, Date())) {
                    Log.w(LOG_TAG, "Could not set up audience reporter, see errors above.")
                }
            }

            // The recording was successfully started
            listener.onSuccess()

            // Turn on the service running flag
            Audiences.isRunning = true
        } else {
            // User did not provide the appropriate consent
            listener.onFailure(ConsentException("NumberEight Audiences does not have the appropriate consent required to run."))
        }
    }

    @JvmStatic
    fun updateTopics(parameters: Map<String, Parameters>) {
        // This does nothing until a start has created the tracker.
        liveAudiences?.applyParameters(parameters)
    }

    /**
     * Start or stop audience recording whenever the consent conditions are met.
     */
    override fun consentChanged(consentOptions: ConsentOptions) {
        // A restart after consent comes back uses LiveAudienceTracker.defaultParameters. A paused
        // tracker has these applied in place of any parameters passed to the earlier
        // startRecording call. If no start has stored apiToken yet, regaining consent does
        // nothing.
        if (consentOptions.hasRequiredConsent(this)) {
            apiToken?.let {
                startRecording(it)
                Log.i(LOG_TAG, "NumberEight Audiences now has consent to run, resuming.")
            }
        } else {
            // This pauses rather than stops, so the consent listener stays registered and a later
            // grant can restart recording.
            pauseRecording()
            Log.w(LOG_TAG, "NumberEight Audiences no longer has appropriate consent, stopping.")
        }
    }

    /**
     * Purges all data stored by Audiences about the current user.
     */
    override fun performDataRemoval(context: Context) {
        Log.d(LOG_TAG, "Audiences is deleting its data.")

        // Delete the user's ID, as well as any stored data.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()

        // Remove the reporter's data.
        AudiencesReporter.performDataRemoval(context)

        // Actually remove all the observations.
        val observations = ObservationsDatabase(context)
        // This takes the same lock as other users of observations. SQLite errors are swallowed, so
        // removal completes even if the table cannot be cleared.
        synchronized(observations.lock) {
            try {
                observations.writableDatabase.use {
                    it.execSQL("DELETE FROM observations")
                }
            } catch (e: SQLiteException) {
                // Database errors are ignored here.
            }
        }

        Log.d(LOG_TAG, "Data deleted.")
    }
}
