package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.types.event.Event

/**
 * A null filter means no filter. get is declared as an operator, so Kotlin callers can write
 * engine[topic] or engine[topic, filter]. request applies its filter only to that one read and
 * leaves the topic's current filter unchanged. Subscriptions stay live until Subscription.cancel()
 * is called. registerPublisher with an EventHandler receives onRequest, onSetQoS, onStart and
 * onStop calls for that topic. publisherExists lets callers check for a publisher before
 * registering one.
 */
interface IEngine {
    /**
     * Get the current value of the given topic
     */
    operator fun get(topic: String): Event

    /**
     * Get the current value of the given topic, applying a filter if specified
     */
    operator fun get(topic: String, filter: String?): Event

    /**
     * Request the current value of the given topic, not affecting the current filter of the topic.
     */
    fun request(topic: String, callback: Engine.Callback): Boolean

    /**
     * Get a snapshot of the current value of the requested topic,
     * applying the given filter temporarily.
     */
    fun request(topic: String, filter: String?, callback: Engine.Callback): Boolean

    /**
     * Subscribe a callback to be notified of updates to a topic
     */
    fun subscribe(topic: String, callback: Engine.Callback): Engine.Subscription

    /**
     * Subscribe a callback to be notified of updates to a topic, with a given filter applied
     */
    fun subscribe(topic: String, filter: String?, callback: Engine.Callback): Engine.Subscription

    /**
     * Subscribe a callback to be notified of updates to a topic, with a given filter applied,
     * and receiving notifications of QoS violation.
     * Use Subscription.cancel() to cancel the subscription.
     */
    fun subscribe(
        topic: String, filter: String?, qos: QoSLevel?, qosCallback: Engine.QoSCallback?, callback: Engine.Callback
    ): Engine.Subscription

    /**
     * Get a reference to a a publish channel to enable publishing data directly to the channel
     */
    fun registerPublisher(topic: String): Engine.PublishChannel

    /**
     * Get a reference to a a publish channel to enable publishing data directly to the channel
     */
    fun registerPublisher(topic: String, eventHandler: Engine.EventHandler): Engine.PublishChannel

    /**
     * Check if there is already a publisher registered for the given topic
     */
    fun publisherExists(topic: String): Boolean

    /**
     * Start inference.
     *
     * This starts the internal engine processes.
     */
    fun startInference()

    /**
     * Stop the on-device engine.
     */
    fun stopInference()

    /**
     * Add a group with the given name containing the given topics
     */
    fun addGroup(groupName: String, topics: List<String>)

    /**
     * Remove the group with the given name
     */
    fun removeGroup(groupName: String)
}
