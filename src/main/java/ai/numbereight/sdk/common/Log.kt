/*
 * Forwards each log level to the android.util.Log method of the same name, with the tag, message
 * and optional throwable, and returns its int result.
 */
package ai.numbereight.sdk.common

/**
 * The SDK's logging, passed on to Android's log under the caller's tag.
 */
object Log {
    @JvmStatic @JvmOverloads
    fun v(tag: String, msg: String, tr: Throwable? = null) = android.util.Log.v(tag, msg, tr)

    @JvmStatic @JvmOverloads
    fun d(tag: String, msg: String, tr: Throwable? = null) = android.util.Log.d(tag, msg, tr)

    @JvmStatic @JvmOverloads
    fun i(tag: String, msg: String, tr: Throwable? = null) = android.util.Log.i(tag, msg, tr)

    @JvmStatic @JvmOverloads
    fun w(tag: String, msg: String, tr: Throwable? = null) = android.util.Log.w(tag, msg, tr)

    @JvmStatic @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) = android.util.Log.e(tag, msg, tr)
}
