package ai.numbereight.sdk.engine

/**
 * Engine.Subscription bases its equals and hashCode on getUuid().
 */
interface ISubscription {
    /**
     * Cancel a subscription
     */
    fun cancel()

    /**
     * Get the topic of a subscription
     */
    fun getTopic(): String

    /**
     * Get the unique identifer of a subscription
     */
    fun getUuid(): ByteArray
}
