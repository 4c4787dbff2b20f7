package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine

import java.io.Closeable

/**
 * Extends Closeable, so close() releases the native object and an instance can be used with use {
 * }.
 */
interface ISensor : Closeable {
    fun getTopic(): String

    /**
     * getPath, getId and isActive may throw ChannelClosed. getTopic and isInitialized declare no
     * exception.
     */
    @Throws(ChannelClosed::class)
    fun getPath(): String

    /**
     * Get the id of the underlying native object
     *
     */
    @Throws(ChannelClosed::class)
    fun getId(): Int

    /**
     * Flag if this instance's native object has been initialized
     *
     * @return 'true' if the native object has been initialized, 'false' otherwise
     */
    fun isInitialized(): Boolean

    /**
     * Flag if this instance's native object is active.
     *
     * @return 'true' if the native object is active, 'false' otherwise
     */
    @Throws(ChannelClosed::class)
    fun isActive(): Boolean

    /**
     * Initialize the instance's native object.
     *
     */
    fun init()

    /**
     * Close the instance's native object.
     *
     */
    override fun close()

    /**
     * Request an event from the sensor. The callback handler gets invoked when the sensor generates it's event.
     *
     * @param callback The handler to invoke with the event.
     */
    fun request(callback: Engine.Callback)
}
