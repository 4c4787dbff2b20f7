package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event

import java.util.concurrent.TimeUnit

/**
 * The base class for all sensors.
 *
 */
@Suppress("KotlinJniMissingFunction")
abstract class Sensor(protected val engine: Engine, topic: String, create: Boolean) : ISensor {

    private var id: Int = 0

    private var isActive: Boolean = false

    private var isInitialized: Boolean = false

    private var path: String? = null

    private var topic: String? = null

    /**
     * Subclasses can read the handle, but only this class can assign it.
     */
    protected var mNativeHandle: Long = 0
        private set

    /**
     * Passes create = true, so the init block creates the native object.
     */
    constructor(engine: Engine, topic: String) : this(engine, topic, true)

    /**
     * Initialises the native object backing this sensor.
     */
    override external fun init()

    override external fun close()

    private external fun create(engine: Engine, topic: String)

    private external fun destroy()

    override external fun getPath(): String
    override external fun getTopic(): String
    override external fun request(callback: Engine.Callback)
    override external fun getId(): Int
    override external fun isInitialized(): Boolean
    override external fun isActive(): Boolean
    private external fun everyMicros(interval: Long, task: Runnable): ByteArray
    protected external fun cancelTask(taskId: ByteArray)

    /**
     * When create is false, a subclass has to create the native object itself, as CompoundSensor
     * does.
     */
    init {
        if (create) {
            create(engine, topic)
        }
    }

    /**
     * Run a task periodically.
     * @param interval The time interval to run the task.
     * @param timeUnit The units in which the interval is specified.
     * @param task The task to execute.
     * @return The id of the task. This can be used to cancel the task.
     */
    protected fun every(interval: Long, timeUnit: TimeUnit, task: Runnable): ByteArray {
        // For example, 2 SECONDS becomes 2_000_000 microseconds. TimeUnit.convert truncates finer
        // units and saturates at Long.MAX_VALUE on overflow.
        return everyMicros(TimeUnit.MICROSECONDS.convert(interval, timeUnit), task)
    }

    /**
     * Run a task periodically.
     * @param interval The time interval to run the task.
     * @param timeUnit The units in which the interval is specified.
     * @param task The task to execute.
     * @return The id of the task. This can be used to cancel the task.
     */
    protected fun every(interval: Long, timeUnit: TimeUnit, task: () -> Unit): ByteArray {
        return everyMicros(TimeUnit.MICROSECONDS.convert(interval, timeUnit), Runnable(task))
    }

    companion object {

        /**
         * Runs once, when the class is first initialized, so the native library loads before any
         * instance calls an external function.
         */
        init {
            NumberEight.load()
        }

        const val LOG_TAG = "Sensor"
    }

    /**
     * onStop runs before destroy, so subclass cleanup still has a live native object.
     */
    protected open fun finalize() {
        onStop()

        destroy()
    }

    protected open fun onRequest(callback: Engine.RequestCallback) {
        // The callback is only called if the engine holds a current value for this topic.
        // Otherwise it is never invoked.
        engine[getTopic()]?.also { cur ->
            callback.call(cur)
        }
    }

    /**
     * A method to override in order to react to quality of service level changes
     */
    protected open fun onSetQoS(qos: QoSLevel): QoSError? {
        Log.d(LOG_TAG, "Sensor does not implement onSetQoS for topic ${getPath()}")
        // Returning null reports no QoS error.
        return null
    }

    protected open fun onStart() {}

    protected open fun onStop() {}

    @Throws(ChannelClosed::class)
    protected external fun publish(event: Event)

    @Throws(ChannelClosed::class)
    protected fun publish(value: NEType) {
        // Wraps a bare value in an Event that always carries the name "Sensor.publish".
        publish(Event("Sensor.publish", value))
    }

}
