/*
 * Starts and stops one session's sensing: start turns on the engine's inference and initializes
 * each platform sensor the current consent allows, keeping the Closeables they return; stop closes
 * them and ends inference. Both are synchronized and check running, so a repeated start or stop
 * does nothing. A sensor whose requirement is missing is logged and skipped.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.platform.sensors.Accelerometer
import ai.numbereight.sdk.platform.sensors.AmbientLight
import ai.numbereight.sdk.platform.sensors.Gyroscope
import ai.numbereight.sdk.platform.sensors.Humidity
import ai.numbereight.sdk.platform.sensors.IDaemonInitializable
import ai.numbereight.sdk.platform.sensors.Magnetometer
import ai.numbereight.sdk.platform.sensors.Pressure

import java.io.Closeable

/**
 * Runs one session: starts the engine's inference and the platform sensors that consent allows,
 * giving them the daemon thread's handler that the token carries, and stops them again.
 */
internal class Daemon(private val token: NumberEight.APIToken) {

    private val initializers: List<IDaemonInitializable> =
        listOf(Accelerometer, AmbientLight, Gyroscope, Humidity, Magnetometer, Pressure)

    private val daemons = mutableListOf<Closeable>()

    private var running = false

    fun currentToken(): NumberEight.APIToken = token

    @Synchronized
    fun isRunning(): Boolean = running

    @Synchronized
    fun start() {
        if (running) {
            return
        }
        val engine = NumberEight.engine
        engine.startInference()
        val handler = token.daemonHandler
        // Every sensor gets the same params, including the daemon handler from the token and that
        // handler's looper.
        val params = IDaemonInitializable.Params(token.key, engine, token.context, handler.looper, handler)
        val consent = NumberEight.consentOptions
        for (initializer in initializers) {
            // Consent is read once per start, so a change takes effect only at the next stop and
            // start.
            if (!consent.hasRequiredConsent(initializer)) {
                continue
            }
            try {
                daemons.addAll(initializer.init(params))
            } catch (ex: RequirementNotFound) {
                Log.w(LOG_TAG, "A platform sensor could not start", ex)
            }
        }
        running = true
    }

    @Synchronized
    fun stop() {
        if (!running) {
            return
        }
        // Closed before inference stops; clearing the list keeps a later stop from closing them
        // again.
        daemons.forEach { it.close() }
        daemons.clear()
        NumberEight.engine.stopInference()
        running = false
    }

    companion object {
        private const val LOG_TAG = "Daemon"
    }
}
