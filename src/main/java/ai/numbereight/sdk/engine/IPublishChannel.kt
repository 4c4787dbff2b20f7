package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.types.event.Event

/**
 * publish declares ChannelClosed. isOpen and isActive report separate states: whether the channel
 * is open, and whether it is still active within NumberEight. getId is the native identifier,
 * while getUuid is the unique one used for equality.
 */
interface IPublishChannel {
    /**
     * Close the publisher channel
     */
    fun close()

    /**
     * Publish to the channel
     */
    @Throws(ChannelClosed::class)
    fun publish(event: Event)

    /**
     * Get the native identifier of the channel
     */
    fun getId(): Int

    /**
     * Get the absolute path of the channel
     */
    fun getPath(): String

    /**
     * Get the topic that the channel points to
     */
    fun getTopic(): String

    /**
     * Get the unique identifer of the channel
     */
    fun getUuid(): ByteArray

    /**
     * Returns whether the channel is still active within NumberEight
     */
    fun isActive(): Boolean

    /**
     * Returns whether the channel is still open
     */
    fun isOpen(): Boolean
}
