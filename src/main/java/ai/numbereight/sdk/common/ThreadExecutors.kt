package ai.numbereight.sdk.common

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The threads the SDK works on, each with a handler that posts to it: [core] runs the native
 * engine, [daemon] the daemon's sessions, and [main] is the app's main thread.
 */
object ThreadExecutors {
    class Executor(val thread: Thread, val handler: Handler)

    /**
     * Made on each call, so it always posts to the current main looper.
     */
    val main: Executor
        get() = Executor(Looper.getMainLooper().thread, Handler(Looper.getMainLooper()))

    val core: Executor by lazy { newExecutor("NECore") }

    val daemon: Executor by lazy { newExecutor("NEDaemon") }

    private fun newExecutor(name: String): Executor {
        val thread = HandlerThread(name)
        thread.start()
        return Executor(thread, Handler(thread.looper))
    }
}
