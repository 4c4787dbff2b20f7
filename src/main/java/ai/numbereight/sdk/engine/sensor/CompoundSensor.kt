/*
 * Builds a sensor on top of subscriptions to other topics, with creation, teardown and
 * subscription control done in native code. Each optional, require and subscribe overload ends in
 * one of the three external methods that take a topic, a nullable filter and an Engine.Callback. A
 * missing filter becomes null, and a lambda is wrapped in a callback. Subclasses declare their
 * inputs in prepareDependencies.
 */
package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.event.Event

@Suppress("KotlinJniMissingFunction")
abstract class CompoundSensor(engine: Engine, topic: String) : Sensor(engine, topic, false), ICompoundSensor {

    /**
     * The superclass is built with create set to false, so this native create is the only one run
     * for a compound sensor, and it runs after the Sensor initializer.
     */
    init {
        create(engine, topic)
    }

    /**
     * onStop runs before destroy, so subclass cleanup happens while the native object still
     * exists.
     */
    override fun finalize () {
        onStop()
        destroy()
    }

    /**
     * Overloads without a filter pass null for it; optional returns the native Boolean unchanged.
     */
    protected fun optional(topic: String, handler: Engine.Callback): Boolean =
        optional(topic, null, handler)

    /**
     * Any RequirementNotFound thrown by the native require reaches the caller unchanged.
     */
    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: Engine.Callback): Unit =
        require(topic, null, handler)

    protected fun subscribe(topic: String, handler: Engine.Callback): Unit =
        subscribe(topic, null, handler)

    // The function handlers below are wrapped in the engine's callback interface
    protected fun optional(topic: String, filter: String?, handler: (String, Event) -> Unit): Boolean =
        optional(topic, filter, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })


    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, filter: String?, handler: (String, Event) -> Unit): Unit =
        require(topic, filter, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })


    protected fun subscribe(topic: String, filter: String?, handler: (String, Event) -> Unit): Unit =
        subscribe(topic, filter, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })

    /**
     * A lambda overload without a filter goes through two steps: it is wrapped here, then passed
     * to the null-filter callback overload.
     */
    protected fun optional(topic: String, handler: (String, Event) -> Unit): Boolean =
            optional(topic, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })

    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: (String, Event) -> Unit) =
            require(topic, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })

    protected fun subscribe(topic: String, handler: (String, Event) -> Unit) =
            subscribe(topic, Engine.Callback { eventTopic, event -> handler(eventTopic, event) })

    private external fun create(engine: Engine, topic: String)

    private external fun destroy()

    protected external fun areSubscriptionsEnabled(topic: String): Boolean

    @Throws(RequirementNotFound::class)
    override external fun init()

    // Does nothing by default
    protected open fun notifyQoSViolation(topic: String, error: QoSError) {}

    protected external fun optional(topic: String, filter: String?, handler: Engine.Callback): Boolean

    /**
     * Pause, resume, remove and the enabled check are all keyed by topic and run only in native
     * code.
     */
    protected external fun pauseSubscriptions(topic: String)

    /**
     * Declared to throw RequirementNotFound, so an implementation may call require and let a
     * missing topic escape.
     */
    @Throws(RequirementNotFound::class)
    protected abstract fun prepareDependencies()

    protected external fun removeSubscriptions(topic: String)

    @Throws(RequirementNotFound::class)
    protected external fun require(topic: String, filter: String?, handler: Engine.Callback)

    protected external fun resumeSubscriptions(topic: String)

    protected external fun subscribe(topic: String, filter: String?, handler: Engine.Callback)
}
