/*
 * Kotlin face of a native engine reached through JNI. It is a process-wide singleton whose
 * companion calls NumberEight.load() before any instance exists. Its constructor has the native
 * side build its state on the core executor thread and blocks until that is done. Most operations
 * are external functions, and the Kotlin overloads pass null for a missing filter, QoS level or
 * QoS callback. Subscription, PublishChannel and NativeRequestCallback are thin wrappers whose
 * @Keep fields hold native state, and each one frees its native peer in finalize().
 */
package ai.numbereight.sdk.engine

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.ThreadExecutors
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.types.event.Event

import android.os.SystemClock

import androidx.annotation.Keep

import java.util.Arrays
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

class Engine private constructor() : IEngine {
    companion object {
        private val VERSION: String? = null

        /**
         * Built once, on the first getInstance(), with synchronized lazy init so that concurrent
         * callers share one instance.
         */
        private val engine: Engine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Engine() }

        /**
         * Companion init runs when the companion is first used, so NumberEight.load() runs before
         * the lazy Engine is built and before any external call.
         */
        init {
            NumberEight.load()
        }

        @JvmStatic
        fun getInstance(): Engine {
            return engine
        }

        @JvmStatic
        external fun getVersion(): String?

        val initTime: Long = System.currentTimeMillis()

        /**
         * Wall-clock time minus the time since boot. For example, a clock reading of 1,000,000 ms
         * with elapsedRealtime at 400,000 ms gives a boot time of 600,000 ms. The value is fixed
         * at companion init, like initTime.
         */
        val deviceBootTime: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    /// Public interface ----------------------------------------------------------------------

    fun interface Callback {
        fun call(topic: String, event: Event)
    }

    interface RequestCallback {
        fun call(event: Event)
    }

    interface QoSCallback {
        fun notifyQoSViolation(topic: String, error: QoSError)
    }

    interface EventHandler {
        fun onRequest(callback: RequestCallback)
        fun onSetQoS(qos: QoSLevel): QoSError
        fun onStart()
        fun onStop()
    }

    external override fun addGroup(groupName: String, topics: List<String>)
    external override fun get(topic: String, filter: String?): Event
    external override fun publisherExists(topic: String): Boolean
    external override fun registerPublisher(topic: String): PublishChannel
    external override fun registerPublisher(topic: String, eventHandler: EventHandler): PublishChannel
    external override fun removeGroup(groupName: String)
    external override fun request(topic: String, filter: String?, callback: Callback): Boolean
    external override fun startInference()
    external override fun stopInference()
    external override fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: QoSCallback?,
        callback: Callback
    ): Subscription

    /// Internal implementation -------------------------------------------------------------

    init {
        // Create the native engine on its own thread and wait until it is done
        val lock = ReentrantLock()
        val condition = lock.newCondition()
        // The lock is held while posting, so the posted task cannot enter its own withLock until
        // await() releases the lock. This stops signal() from firing before await() starts
        // waiting, which would leave the constructor blocked forever.
        lock.withLock {
            val executor = ThreadExecutors.core
            // Java thread priority 2, which is below Thread.NORM_PRIORITY (5).
            executor.thread.priority = 2
            executor.handler.post {
                lock.withLock {
                    create()
                    condition.signal()
                }
            }
            condition.await()
        }
    }

    /**
     * Releases the native engine when this object is finalized. The JVM calls finalize() itself,
     * which is why the unused warning is suppressed.
     */
    @Suppress("unused")
    protected fun finalize() {
        destroy()
    }

    @Keep
    private var mNativeHandle: Long = 0

    private external fun create()
    private external fun destroy()

    override fun get(topic: String): Event {
        return get(topic, null)
    }

    override fun request(topic: String, callback: Callback): Boolean {
        return request(topic, null, callback)
    }

    /**
     * Passes null for both QoS level and QoS callback into the full native subscribe.
     */
    override fun subscribe(topic: String, filter: String?, callback: Callback)
            : Engine.Subscription
    {
       return subscribe(topic, filter, null, null, callback)
    }

    override fun subscribe(topic: String, callback: Callback)
            : Engine.Subscription
    {
        // Passes null for filter, QoS level and QoS callback.
        return subscribe(topic, null, null, null, callback)
    }

    /**
     * Inner class, so each wrapper holds a reference to its Engine. Topic and UUID come from
     * native getters.
     */
    inner class Subscription : ISubscription {
        @Suppress("unused")
        protected fun finalize() {
            destroy()
        }

        external override fun cancel()

        external override fun getTopic(): String

        external override fun getUuid(): ByteArray

        /**
         * Equality and hash both compare the UUID bytes by content, so two wrappers for the same
         * native subscription match in sets and maps.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Subscription) {
                return false
            }
            return Arrays.equals(getUuid(), other.getUuid())
        }

        override fun hashCode(): Int {
            return getUuid().contentHashCode()
        }

        @Keep
        private var mNativeHandle: Long = 0

        @Keep
        private lateinit var topic: String

        @Keep
        private lateinit var uuid: ByteArray

        private external fun destroy()
    }

    inner class PublishChannel : IPublishChannel {
        @Suppress("unused")
        protected fun finalize() {
            destroy()
        }

        @Throws(ChannelClosed::class)
        external override fun close()

        external override fun getId(): Int

        external override fun getPath(): String

        external override fun getTopic(): String

        external override fun getUuid(): ByteArray

        external override fun isActive(): Boolean

        external override fun isOpen(): Boolean

        external override fun publish(event: Event)

        /**
         * Matches by UUID content, in step with hashCode, like Subscription.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is PublishChannel) {
                return false
            }
            return Arrays.equals(getUuid(), other.getUuid())
        }

        override fun hashCode(): Int {
            return getUuid().contentHashCode()
        }

        @Keep
        private var mNativeHandle: Long = 0

        @Keep
        private var id = 0

        @Keep
        private var isActive = false

        @Keep
        private var isOpen = false

        @Keep
        private lateinit var path: String

        @Keep
        private lateinit var topic: String

        @Keep
        private lateinit var uuid: ByteArray

        private external fun destroy()
    }

    /**
     * RequestCallback whose call() runs natively through the peer in mNativeHandle, which
     * finalize() releases.
     */
    private inner class NativeRequestCallback : RequestCallback {
        @Suppress("unused")
        protected fun finalize() {
            destroy()
        }

        external override fun call(event: Event)

        @Keep
        private var mNativeHandle: Long = 0

        private external fun destroy()
    }
}
