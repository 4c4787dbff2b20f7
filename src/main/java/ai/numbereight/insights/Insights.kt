package ai.numbereight.insights

import ai.numbereight.insights.logging.Database
import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event

import android.content.Context
import android.os.Bundle

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.launch

/**
 * An object to represent the NumberEight Insights module.
 *
 * You can start recording using the [Insights.startRecording] function.
 *
 */
object Insights: NumberEight.OnConsentChangeListener, NumberEight.DataProvider, IConsentable {

    @JvmStatic
    @JvmOverloads
    fun addMarker(name: String, parameters: Bundle = Bundle()): Boolean {
        var success = false
        logger?.let {
            // The timestamp comes from a throwaway Event. The heartbeat is saved even when no
            // session exists.
            val timestamp = Event("", 0.0).timestamp()
            it.preferences.edit().putString("lastHeartbeat", timestamp).apply()
            val sessionId = it.sessionId
            if (sessionId == null) {
                Log.e("InsightsLogger", "No recording session has been started")
            } else {
                Log.v("InsightsLogger", "New marker event for session ${it.sessionId}")
                success = it.database.enqueue("Log Marker", it.logMarker(timestamp, name, parameters, sessionId))
            }
        }
        // A marker upload is always limited to WiFi, whatever the config says.
        if (success) performUpload(true)
        return success
    }

    /**
     * This runs on first access to Insights, so registration happens once per process.
     */
    init {
        // Register Insights as a NumberEight data provider
        NumberEight.addDataProvider(this)
    }

    private const val LOG_TAG: String = "Insights"

    internal const val PREFS_NAME = "ai.numbereight.insights"
    internal val syncLock = Any()

    var config: RecordingConfig? = null
        private set

    private var apiToken: NumberEight.APIToken? = null
    private var reachabilitySub: Engine.Subscription? = null
    private var uploadTimer: Timer? = null
    val context: Context?
        get() = apiToken?.context

    /**
     * Pause recording on the [InsightsLogger].
     */
    @JvmStatic
    fun pauseRecording() {
        synchronized(syncLock) {
            this.logger?.stop()
        }
    }

    /**
     * Requests the current reachability and starts an upload of the
     * recorded data, unless uploads are limited to WiFi and the
     * connection is metered.
     *
     * Triggered on a timer, as well as whenever an Event Marker is logged.
     *
     * @param wifiOnly Should uploads be limited to be only when on WiFi.
     */
    internal fun performUpload(wifiOnly: Boolean) {
        // The request answers asynchronously. The metered check runs outside the lock, and only
        // the upload launch is guarded.
        NumberEight.engine.request("reachability", Engine.Callback { _, e ->
            val reachability = e.value() as NEReachability
            if (wifiOnly && reachability.isMetered()) {
                Log.d(LOG_TAG, "Skipping upload because one of the following was false: onWifiOnly=$wifiOnly, isMetered=${reachability.isMetered()}")
                return@Callback
            }

            synchronized(syncLock) {
                this.logger?.let { logger ->
                    val metered = reachability.isMetered()
                    val job = logger.scope.launch {
                        logger.upload(metered)
                    }

                    // Jobs are tracked so that a later cancelJobs call can stop uploads already in
                    // progress.
                    logger.jobs.add(job)
                }
            }
        })
    }

    /**
     * Schedules that uploads should be managed by Insights
     *
     * @param delay Milliseconds before the first upload
     * @param interval Milliseconds between uploads
     * @param wifiOnly Should uploads be limited to be only when on WiFi.
     */
    private fun scheduleUploads(delay: Long, interval: Long, wifiOnly: Boolean = true) {
        // Java's Timer throws if the delay is negative or the interval is not positive, so both
        // config values must respect this. Each call replaces the timer thread and reachability
        // subscription of the call before.
        uploadTimer?.cancel()
        reachabilitySub?.cancel()
        val timer = Timer()
        uploadTimer = timer

        timer.schedule(object : TimerTask() {
            override fun run() {
                performUpload(wifiOnly)
            }
        }, delay, interval)

        // Without WiFi-only, nothing cancels uploads when the connection becomes metered.
        if (wifiOnly) {
            reachabilitySub = NumberEight.engine.subscribe("reachability", Engine.Callback { _, e ->
                val reachability = e.value() as NEReachability
                if (reachability.isMetered()) {
                    synchronized(syncLock) {
                        Log.d(LOG_TAG, "Cancelling uploads because one of the following was false: onWifiOnly=$wifiOnly, isMetered=${reachability.isMetered()}")
                        this.logger?.cancelJobs()
                    }
                }
            })
        }
    }

    internal var logger: InsightsLogger? = null

    /**
     * @suppress INTERNAL_API
     *
     * Runs the logic from [startRecording] but does not start recording.
     */
    fun _initializeRecording(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        // Registering before the consent check lets consentChanged start recording later, once
        // consent is granted.
        NumberEight.addOnConsentChangeListener(this)
        this.apiToken = apiToken
        this.config = config
    }

    /**
     * Start the NumberEight SDK running. If the SDK has been stopped, this function will starts it again.
     * Or, if the SDK is paused because it does not have appropriate consent, this function will start
     * the SDK running again, if and only if it has the appropriate consent.
     *
     * If the SDK has not been initialised change the state of the SDK to initialised.
     *
     * @param apiToken   Your API Token to identify with the NumberEight server.
     * @param config     A configuration object that can be used to override NumberEight's default logging
     *                   behaviour. If you haven't customised any logging behaviour you can just leave this
     *                   parameter out.
     * @param onStart    A listener that is called immediately after the recording session is successfully
     *                   started or fails to start.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(
            apiToken: NumberEight.APIToken,
            config: RecordingConfig = RecordingConfig(),
            onStart: NumberEight.OnStartListener? = null
    ) {
        // If Insights is already running, don't start it again
        if (isRecording()) return

        val callback = onStart ?: object : NumberEight.OnStartListener {
            override fun onSuccess() {
                Log.i("Insights", "NumberEight Insights started successfully.")
            }
            override fun onFailure(ex: Exception) {
                if (ex is ConsentException) {
                    Log.w("Insights", ex.message.toString())
                } else {
                    Log.e("Insights", "NumberEight Insights failed to start.", ex)
                }
            }
        }

        // Token and config are stored before the consent check. A run refused for lack of consent
        // can then be resumed by consentChanged.
        _initializeRecording(apiToken, config)

        // If we do not have consent, report the failure to the callback
        if (!NumberEight.consentOptions.hasRequiredConsent(this)) {
            callback.onFailure(ConsentException("NumberEight Insights does not have the appropriate consent required to run."))
            return
        }

        // Startup runs on the daemon handler, so this returns before the logger starts. The
        // callback is invoked from that thread.
        apiToken.daemonHandler.post(object : Runnable {
            override fun run() {
                try {
                    synchronized(syncLock) {
                        // The logger is created once and reused across pause, stop and restart.
                        if (logger == null) {
                            logger = InsightsLogger(apiToken, NumberEight.engine)
                        }

                        logger!!.start(config) { _, e ->
                            if (e == null) {
                                scheduleUploads(config.initialUploadDelay, config.uploadInterval, config.uploadWithWifiOnly)
                                callback.onSuccess()
                            } else {
                                callback.onFailure(e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    callback.onFailure(e)
                    // Clearing config means consentChanged will not retry this start. The
                    // Throwable branch below leaves config set.
                    this@Insights.config = null
                } catch (e: Throwable) {
                    callback.onFailure(Exception("An unknown error occurred: ${e.message}"))
                }
            }
        })
    }

    /**
     * Stops the SDK running. You will need to
     * call [startRecording] again to start recording.
     *
     * **NB:** You should only call this method if you are completely finished with the
     * SDK. For example, if your application no longer needs the data, and will not use
     * the SDK in the future.
     *
     * If you simply want to pause recording for a while, but intend to ultimately restart the
     * SDK, call [pauseRecording] instead.
     */
    @JvmStatic
    fun stopRecording() {
        synchronized(syncLock) {
            NumberEight.removeOnConsentChangeListener(this)
            // The listener is removed even when no logger exists. After that, consent changes no
            // longer restart recording.
            val logger = this.logger ?: return
            logger.stop()
            this@Insights.config = null
        }
    }

    /**
     * Called when consent changes. Responsible for starting/pausing recording
     * based on the presence or absence of the required ConsentOptions.
     *
     * @param consentOptions The [ConsentOptions] object for this user
     */
    override fun consentChanged(consentOptions: ConsentOptions) {
        // startRecording returns at once if already recording, so repeated grants are harmless.
        if (consentOptions.hasRequiredConsent(this)) {
            val apiToken = this.apiToken
            val config = this.config

            if (apiToken != null && config != null) {
                startRecording(apiToken, config)
                Log.i("Insights", "NumberEight Insights now has consent to run, resuming.")
            }
        } else {
            // Pausing keeps the token, config and logger, so a later grant can resume.
            pauseRecording()
            Log.w("Insights", "NumberEight Insights no longer has appropriate consent, pausing.")
        }
    }

    /**
     * Returns the required [ConsentOptions] for Insights to run.
     *
     * @return A [List] of [ConsentOptionsProperty.ALLOW_PROCESSING],
     * [ConsentOptionsProperty.ALLOW_STORAGE], and
     * [ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING].
     */
    override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> {
        return requiredConsentOptions
    }

    /**
     * Check if the NumberEight SDK is currently logging data.
     *
     * @return [Boolean] True if the SDK is logging, false otherwise.
     */
    fun isRecording(): Boolean {
        synchronized(syncLock) {
            this.logger?.let { return it.isLogging }
            return false
        }
    }

    /**
     * Goes through the motions of deleting data from whatever
     * systems that [this] module manages.
     *
     * @param context [Context] to delete all data for
     */
    override fun performDataRemoval(context: Context) {
        Log.d(LOG_TAG, "Insights is deleting its data, stopping.")

        // Token and config are captured before stopRecording clears config. Without them the
        // restart below could not happen.
        val recording = isRecording()
        val apiToken = this.apiToken
        val config = this.config
        if (recording) stopRecording()

        // Cancel all pending jobs
        logger?.cancelJobs()

        // Delete internal database
        val db = Database(context)
        // The database lock serialises these deletes with other users of the same lock. Only rows
        // are removed; the tables remain.
        synchronized(db.lock) {
            db.writableDatabase.use {
                it.execSQL("DELETE FROM sessionmeta")
                it.execSQL("DELETE FROM sessiondata")
            }
        }

        // Delete the recording state (if it exists)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .clear()
                .commit()

        // Preferences were cleared with commit, which is synchronous, so the restart sees the
        // empty state. Restart happens only if recording was active before.
        if (recording && apiToken != null && config != null) {
            startRecording(apiToken, config)
            Log.d(LOG_TAG, "Data deleted, restarting.")
        } else {
            Log.d(LOG_TAG, "Data deleted.")
        }
    }

    private val requiredConsentOptions = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
    )
}
