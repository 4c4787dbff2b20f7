package ai.numbereight.sdk.common.exceptions

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.ThreadExecutors
import java.util.concurrent.TimeoutException

/**
 * Installs a default uncaught exception handler that can suppress crashes on NumberEight's threads.
 */
object NEUncaughtExceptionHandler {

    /**
     * Lazy, so the value is fixed at first access. register() touches it before installing its own
     * handler, so unregister() restores the earlier one.
     */
    private val defaultUncaughtExceptionHandler by lazy {
        Thread.getDefaultUncaughtExceptionHandler()
    }

    fun register(options: Options = Options()) {
        // Captured outside the lambda so the previous handler can be chained without calling the
        // new handler.
        val defaultHandler = defaultUncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // First check if exception should be suppressed, and if so, suppress it

            // Suppress FinalizerWatchdogDaemon timeout exceptions
            if (options.suppressFinalizerTimeoutExceptions) {
                // Only a TimeoutException on the finalizer watchdog thread is swallowed. Other
                // errors on that thread still reach the previous handler.
                if (t.name == "FinalizerWatchdogDaemon" && e is TimeoutException) {
                    Log.w(LOG_TAG, "Finalizer timed out", e)
                    return@setDefaultUncaughtExceptionHandler
                }
            }

            if (options.suppressNECoreExceptions) {
                // Each suppressing branch returns early. The previous handler is then skipped, so
                // the app does not crash, but the SDK daemon is stopped.
                if (t == ThreadExecutors.core.thread) {
                    Log.e(LOG_TAG, "Uncaught exception on thread ${t.name}, stopping NumberEight for safety", e)
                    NumberEight.daemon?.stop()
                    return@setDefaultUncaughtExceptionHandler
                }
            }

            if (options.suppressNEDaemonExceptions) {
                if (t == ThreadExecutors.daemon.thread) {
                    Log.e(LOG_TAG, "Uncaught exception on thread ${t.name}, stopping NumberEight for safety", e)
                    NumberEight.daemon?.stop()
                    return@setDefaultUncaughtExceptionHandler
                }
            }

            if (options.logAllExceptions) {
                Log.e(LOG_TAG, "Uncaught exception on thread ${t.name}", e)
            }
            // If there was no previous handler, the exception is only logged here.
            defaultHandler?.uncaughtException(t, e)
        }
        Log.d(LOG_TAG, "Registered and listening for crashes");
    }

    fun unregister() {
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler)
        Log.d(LOG_TAG, "Unregistered, old exception handler has been reinstated");
    }

    private const val LOG_TAG = "NEUncaughtExceptionHandler"

    data class Options(
        /** Suppress TimeoutExceptions raised on the FinalizerWatchdogDaemon thread */
        val suppressFinalizerTimeoutExceptions: Boolean = true,

        /** Prevent NumberEight's core exceptions from crashing the app */
        val suppressNECoreExceptions: Boolean = true,

        /** Prevent NumberEight's daemon exceptions from crashing the app */
        val suppressNEDaemonExceptions: Boolean = true,

        /** Log all uncaught exceptions across threads */
        val logAllExceptions: Boolean = true,
    )
}
