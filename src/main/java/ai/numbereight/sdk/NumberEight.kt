package ai.numbereight.sdk

import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.ThreadExecutors
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.authorization.DefaultChallengeHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.common.snapshots.Snapshotter
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.AuthService
import ai.numbereight.sdk.platform.ConsentService
import ai.numbereight.sdk.platform.Daemon
import ai.numbereight.sdk.platform.ServiceManager
import ai.numbereight.sdk.platform.SessionStarter
import ai.numbereight.sdk.platform.UserDataEraser
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEDevicePosition
import ai.numbereight.sdk.types.NEIndoorOutdoor
import ai.numbereight.sdk.types.NELockStatus
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESituation
import ai.numbereight.sdk.types.NETime
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.NEWeather
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse
import android.content.Context
import android.os.Handler

/** Instances of NumberEight represent the state of the NumberEight SDK's API.
 * Use these to subscribe to and receive updates for inference values.
 */
class NumberEight : INumberEight {
    /** Implementors of NumberEight.DataProvider can register with the NumberEight system to have
     * callbacks made to them when a user requests data deletion. Data deletion generally involves
     * deletion of any persistent cached data on the device by the SDK.
     * A convenient way to use this is to call addDataProvider in your subclass's constructor.
     */
    interface DataProvider {
        /** This method will be synchronously called with a context whenever a request has been made
         * to delete all data produced by the SDK. This may mean deleting files from disk, deleting
         * database entries, etc.
         *
         * @param context The context which can be used to obtain the data storage locations.
         */
        fun performDataRemoval(context: Context)
    }

    /** Implementors of NumberEight.OnStartListener can register with the SDK to receive a callback
     * whenever the SDK completes startup. Implementors should also handle errors.
     */
    interface OnStartListener {
        /**
         * This method will be called once the SDK has started.
         */
        fun onSuccess()

        /**
         * This method will be called if an error occurs during the start process.
         * Remember to start the SDK again to try the process again.
         */
        fun onFailure(ex: Exception)
    }

    /** Implementors of NumberEight.OnConsentChangeListener are notified when the consent options change.
     */
    interface OnConsentChangeListener {
        /**
         * Called with the new consent options.
         * @param consentOptions The updated consent options.
         */
        fun consentChanged(consentOptions: ConsentOptions)
    }

    /** Objects conforming to `SubscriptionCallback` will be called when a value in the topic
     * they are subscribed to has been inferred.
     * @param <T> The type of inference object this callback is expecting. This can be any of the
     * NEType subclasses.
     */
    fun interface SubscriptionCallback<T : NEType> {
        /**
         * The method called when the value of the subscribed topic has been inferred.
         * @param glimpse The inference object.
         */
        fun onUpdated(glimpse: Glimpse<T>)
    }

    /**
     * The engine subscriptions made by this [NumberEight] instance, keyed by topic.
     */
    val subscriptions: MutableMap<String, MutableList<Engine.Subscription>> = LinkedHashMap()

    /**
     * Subscribe to [NEActivity] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when an activity inference value arrives.
     */
    override fun onActivityUpdated(callback: SubscriptionCallback<NEActivity>): NumberEight {
        // With no parameters given, every preset subscription uses real-time sensitivity.
        return onActivityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEActivity] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param parameters Parameters defining the subscription.
     * @param callback The callback to be called when an activity inference value arrives.
     */
    override fun onActivityUpdated(parameters: Parameters,
                                   callback: SubscriptionCallback<NEActivity>): NumberEight {
        // The type filter is joined with the caller's parameters using `and`, so the caller can
        // narrow the type restriction but cannot remove it. The restriction is what keeps the cast
        // in subscribeTo valid for NEActivity.
        return subscribeTo(kNETopicActivity, Parameters.withFilter("type:NEActivity") and parameters, callback)
    }

    /**
     * Subscribe to [NEMovement] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a device movement inference value arrives.
     */
    override fun onDeviceMovementUpdated(callback: SubscriptionCallback<NEMovement>): NumberEight {
        return onDeviceMovementUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEMovement] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a device movement inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onDeviceMovementUpdated(parameters: Parameters,
                                         callback: SubscriptionCallback<NEMovement>): NumberEight {
        return subscribeTo(kNETopicDeviceMovement, Parameters.withFilter("type:NEMovement") and parameters, callback)
    }

    /**
     * Subscribe to [NEDevicePosition] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a device position inference value arrives.
     */
    override fun onDevicePositionUpdated(
        callback: SubscriptionCallback<NEDevicePosition>
    ): NumberEight {
        return onDevicePositionUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEDevicePosition] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a device position inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onDevicePositionUpdated(
        parameters: Parameters,
        callback: SubscriptionCallback<NEDevicePosition>
    ): NumberEight {
        return subscribeTo(kNETopicDevicePosition, Parameters.withFilter("type:NEDevicePosition") and parameters, callback)
    }

    /**
     * Subscribe to [NEIndoorOutdoor] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when an indoor outdoor inference value arrives.
     */
    override fun onIndoorOutdoorUpdated(
        callback: SubscriptionCallback<NEIndoorOutdoor>
    ): NumberEight {
        return onIndoorOutdoorUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEIndoorOutdoor] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when an indoor outdoor inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onIndoorOutdoorUpdated(
        parameters: Parameters,
        callback: SubscriptionCallback<NEIndoorOutdoor>
    ): NumberEight {
        return subscribeTo(kNETopicIndoorOutdoor, Parameters.withFilter("type:NEIndoorOutdoor") and parameters, callback)
    }

    /**
     * Subscribe to [NELockStatus] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a lock status inference value arrives.
     */
    override fun onLockStatusUpdated(callback: SubscriptionCallback<NELockStatus>): NumberEight {
        return onLockStatusUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NELockStatus] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a lock status inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onLockStatusUpdated(parameters: Parameters,
                                     callback: SubscriptionCallback<NELockStatus>): NumberEight {
        return subscribeTo(kNETopicLockStatus, Parameters.withFilter("type:NELockStatus") and parameters, callback)
    }

    /**
     * Subscribe to [NEPlace] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a place inference value arrives.
     */
    override fun onPlaceUpdated(callback: SubscriptionCallback<NEPlace>): NumberEight {
        return onPlaceUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEPlace] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a place inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onPlaceUpdated(parameters: Parameters,
                                callback: SubscriptionCallback<NEPlace>): NumberEight {
        return subscribeTo(kNETopicPlace, Parameters.withFilter("type:NEPlace") and parameters, callback)
    }

    /**
     * Subscribe to [NEReachability] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a reachability inference value arrives.
     */
    override fun onReachabilityUpdated(
        callback: SubscriptionCallback<NEReachability>
    ): NumberEight {
        return onReachabilityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEReachability] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a reachability inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onReachabilityUpdated(parameters: Parameters,
                                       callback: SubscriptionCallback<NEReachability>): NumberEight {
        return subscribeTo(kNETopicReachability, Parameters.withFilter("type:NEReachability") and parameters, callback)
    }

    /**
     * Subscribe to [NESituation] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a situation inference value arrives.
     */
    override fun onSituationUpdated(callback: SubscriptionCallback<NESituation>): NumberEight {
        return onSituationUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NESituation] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a situation inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onSituationUpdated(parameters: Parameters,
                                    callback: SubscriptionCallback<NESituation>): NumberEight {
        return subscribeTo(kNETopicSituation, Parameters.withFilter("type:NESituation") and parameters, callback)
    }

    /**
     * Subscribe to [NETime] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a time inference value arrives.
     */
    override fun onTimeUpdated(callback: SubscriptionCallback<NETime>): NumberEight {
        return onTimeUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NETime] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a time inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onTimeUpdated(parameters: Parameters,
                               callback: SubscriptionCallback<NETime>): NumberEight {
        return subscribeTo(kNETopicTime, Parameters.withFilter("type:NETime") and parameters, callback)
    }

    /**
     * Subscribe to [NEWeather] inference values.
     * The values will be received in real time.
     * @param callback The callback to be called when a weather inference value arrives.
     */
    override fun onWeatherUpdated(callback: SubscriptionCallback<NEWeather>): NumberEight {
        return onWeatherUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to [NEWeather] inference values.
     * The values will be received at a frequency defined by the parameters.
     * @param callback The callback to be called when a weather inference value arrives.
     * @param parameters Parameters defining the subscription.
     */
    override fun onWeatherUpdated(parameters: Parameters,
                                  callback: SubscriptionCallback<NEWeather>): NumberEight {
        return subscribeTo(kNETopicWeather, Parameters.withFilter("type:NEWeather") and parameters, callback)
    }

    /**
     * Subscribe to real-time inference values from the provided topic.
     * @param topic The topic string.
     * @param callback The callback to be called when an inference value arrives.
     */
    override fun <T : NEType> subscribeTo(
        topic: String,
        callback: SubscriptionCallback<T>
    ): NumberEight {
        return subscribeTo(topic, Parameters.SENSITIVITY_REAL_TIME, callback)
    }

    /**
     * Subscribe to inference values from the provided topic.
     * The values will be received at a frequency defined by the parameters.
     * Please use one of the `onXXX` methods for preset topics and parameters.
     * @param topic The topic string.
     * @param parameters Parameters defining the subscription. Use [Parameters.SENSITIVITY_REAL_TIME]
     * for real-time updates.
     * @param callback The callback to be called when an inference value arrives.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : NEType> subscribeTo(
        topic: String,
        parameters: Parameters,
        callback: SubscriptionCallback<T>
    ): NumberEight {
        // Each topic gets its list the first time it is subscribed to. The unsubscribe methods
        // only clear lists and never remove keys, so a topic that was once used keeps an empty
        // entry.
        var subscriptionList: MutableList<Engine.Subscription>? = subscriptions[topic]
        if (subscriptionList == null) {
            subscriptionList = ArrayList()
            subscriptions[topic] = subscriptionList
        }
        val sub = engine.subscribe(topic, parameters.getFilter(), object : Engine.Callback {
            override fun call(eventTopic: String, event: Event) {
                // The cast to T is unchecked because of type erasure, so it never fails here. A
                // value of the wrong type only surfaces as a ClassCastException where the callback
                // uses it. The onXXX methods avoid this by adding a "type:..." filter that matches
                // T. A direct caller of subscribeTo must pick a T that fits the topic's values.
                val list = event.values().map { pair ->
                    Glimpse.ValuePair(pair.value as T, pair.confidence)
                }
                // The Glimpse carries the topic reported with the event, not the topic string
                // passed to subscribeTo.
                callback.onUpdated(Glimpse(list, eventTopic))
            }
        })
        // Every call adds another engine subscription, even for a topic already subscribed.
        // Subscribing twice with the same callback delivers each value twice until unsubscribeFrom
        // cancels both.
        subscriptionList.add(sub)
        // Returning this lets subscriptions be chained, e.g.
        // ne.onActivityUpdated(a).onPlaceUpdated(b).
        return this
    }

    /**
     * Unsubscribe from all topics this NumberEight instance has subscribed to.*/
    override fun unsubscribeFromAll() {
        // Every subscription is cancelled before its list is cleared. Clearing first would drop
        // the handles and leave the engine calling back.
        for (topicSubscriptions in subscriptions.entries) {
            for (s in topicSubscriptions.value) {
                s.cancel()
            }
            topicSubscriptions.value.clear()
        }
    }

    /**
     * Unsubscribe from the provided topic string. Please also use one of the different unsubscribeXXX
     * methods, which pass in the correct topic string for activity, etc.
     * @param topic The topic string to unsubscribe from.
     */
    override fun unsubscribeFrom(topic: String) {
        // Unknown topics and topics never subscribed to are ignored. The string must match the one
        // used to subscribe exactly.
        val subscriptionList = subscriptions[topic]
        if (subscriptionList != null) {
            for (s in subscriptionList) {
                s.cancel()
            }
            subscriptionList.clear()
        }
    }

    /**
     * Unsubscribe from [NEActivity] values.
     */
    override fun unsubscribeFromActivity() {
        unsubscribeFrom(kNETopicActivity)
    }

    /**
     * Unsubscribe from [NEMovement] values.
     */
    override fun unsubscribeFromDeviceMovement() {
        unsubscribeFrom(kNETopicDeviceMovement)
    }

    /**
     * Unsubscribe from [NEDevicePosition] values.
     */
    override fun unsubscribeFromDevicePosition() {
        unsubscribeFrom(kNETopicDevicePosition)
    }

    /**
     * Unsubscribe from [NEIndoorOutdoor] values.
     */
    override fun unsubscribeFromIndoorOutdoor() {
        unsubscribeFrom(kNETopicIndoorOutdoor)
    }

    /**
     * Unsubscribe from [NELockStatus] values.
     */
    override fun unsubscribeFromLockStatus() {
        unsubscribeFrom(kNETopicLockStatus)
    }

    /**
     * Unsubscribe from [NEPlace] values.
     */
    override fun unsubscribeFromPlace() {
        unsubscribeFrom(kNETopicPlace)
    }

    /**
     * Unsubscribe from [NEReachability] values.
     */
    override fun unsubscribeFromReachability() {
        unsubscribeFrom(kNETopicReachability)
    }

    /**
     * Unsubscribe from [NESituation] values.
     */
    override fun unsubscribeFromSituation() {
        unsubscribeFrom(kNETopicSituation)
    }

    /**
     * Unsubscribe from [NETime] values.
     */
    override fun unsubscribeFromTime() {
        unsubscribeFrom(kNETopicTime)
    }

    /**
     * Unsubscribe from [NEWeather] values.
     */
    override fun unsubscribeFromWeather() {
        unsubscribeFrom(kNETopicWeather)
    }


    /**
     * The token bundles the key, context, consent and daemon handler of one session. Each start
     * returns one.
     */
    data class APIToken(
        val key: String, val context: Context, val consentOptions: ConsentOptions,
        val daemonHandler: Handler)

    /**
     * The companion holds process-wide state shared by every NumberEight instance: the daemon, the
     * start flag, the listeners and the engine. Instances only own their subscriptions.
     */
    companion object : INumberEightStatic, IConsentManagement, IConsentable {

        const val LOG_TAG = "NumberEight"
        const val VERSION = "3.5.1"

        /**
         * Topic strings are the keys of the subscriptions map and are passed to the engine
         * unchanged. Unsubscribing needs the same string that was used to subscribe.
         */
        const val kNETopicAcceleration = "motion/acceleration"
        const val kNETopicAccelerometer = "motion/accelerometer"
        const val kNETopicActivity = "activity"
        const val kNETopicAmbientHumidity = "ambient/humidity"
        const val kNETopicAmbientLight = "ambient/light"
        const val kNETopicAmbientLightDetected = "ambient/light/detected"
        const val kNETopicAmbientLightInferred = "ambient/light/inferred"
        const val kNETopicAmbientPressure = "ambient/pressure"
        const val kNETopicAmbientTemperature = "ambient/temperature"
        const val kNETopicBatteryLevel = "battery/level"
        const val kNETopicBatteryTemperature = "battery/temperature"
        const val kNETopicBluetoothClassicScanner = "signal/bluetooth/classic/scanner"
        const val kNETopicBluetoothLEScanner = "signal/bluetooth/le/scanner"
        const val kNETopicCLBackgroundLocation = "location/background_location"
        const val kNETopicCLRegions = "location/regions"
        const val kNETopicCalibratedMagnetometer = "magnetism/calibrated_magnetometer"
        const val kNETopicCellularConnection = "signal/cellular/connection"
        const val kNETopicDeviceMovement = "motion/device_movement"
        const val kNETopicDevicePosition = "device_position"
        const val kNETopicGPSLocation = "location/gps"
        const val kNETopicGPSSpeed = "motion/speed_gps"
        const val kNETopicGyroscope = "motion/gyroscope"
        const val kNETopicHeadphones = "devices/audio/headphones"
        const val kNETopicHeadphonesBluetooth = "devices/audio/headphones/bluetooth"
        const val kNETopicHeadphonesWired = "devices/audio/headphones/wired"
        const val kNETopicIndoorOutdoor = "indoor_outdoor"
        const val kNETopicJogging = "extended/jogging"
        const val kNETopicLSTMCluster = "location_cluster_lstm"
        const val kNETopicLazyGPS = "gps/lazy"
        const val kNETopicLocation = "location"
        const val kNETopicLocationCluster = "location_cluster"
        const val kNETopicLockStatus = "lock_status"
        const val kNETopicLowPowerIPLocation = "location/low_power/ip"
        const val kNETopicLowPowerLocation = "location/low_power"
        const val kNETopicLowPowerSpeed = "motion/speed_low_power"
        const val kNETopicMagneticVariance = "magnetism/magnetic_variance"
        const val kNETopicMagnetometer = "magnetism/magnetometer"
        const val kNETopicNaivePlace = "_/place_naive"
        const val kNETopicNativeActivity = "motion/native/activity"
        const val kNETopicNativeDeviceMotion = "motion/native/device_motion"
        const val kNETopicNativeSignificantMotion = "motion/native/significant"
        const val kNETopicNativeStepCounter = "motion/native/step_counter"
        const val kNETopicNativeStepDetector = "motion/native/step"
        const val kNETopicPlace = "place"
        const val kNETopicPlaceContextInternal = "_/place_context"
        const val kNETopicPlaceInternal = "_/place"
        const val kNETopicProximity = "proximity"
        const val kNETopicReachability = "reachability"
        const val kNETopicRelativeAltitude = "ambient/relative_altitude"
        const val kNETopicScreenBrightness = "screen_brightness"
        const val kNETopicSituation = "situation"
        const val kNETopicSpeed = "motion/speed"
        const val kNETopicSunlight = "sunlight"
        const val kNETopicTime = "time"
        const val kNETopicUserMovement = "motion/user_movement"
        const val kNETopicWeather = "weather"
        const val kNETopicWifiConnection = "signal/wifi/connection"
        const val kNETopicWifiScanner = "signal/wifi/scanner"

        internal var loaded = false

        // The API key to use
        internal var apiKey: String? = null

        // The current daemon instance
        internal var daemon: Daemon? = null

        // Whether NumberEight has been asked to run
        internal var isSupposedToBeRunning = false

        // Lock guarding the daemon and the start state
        internal val lock: Any = Any()

        // Set of DataProviders registered with NumberEight
        internal val dataProviders: MutableSet<DataProvider> = LinkedHashSet()

        // Start listener callbacks waiting for the SDK to start
        internal val startListeners: MutableSet<OnStartListener> = LinkedHashSet()

        // Supplies the current context; returns null until one is set
        internal var currentContext: (() -> Context?) = { null }

        /**
         * The engine is created on first use. By then the companion's init block has already
         * loaded the native libraries. The lazy delegate is synchronized by default, so concurrent
         * first calls share one instance.
         */
        @JvmStatic
        val engine: Engine by lazy {
            Engine.getInstance()
        }

        /**
         * Start the NumberEight SDK. Data processing will occur on background threads.
         *
         * @param apiKey The API key, as provided by NumberEight to the developer.
         * @param context The context this method will use to get information about the application,
         * and persistent state directories.
         * @param consentOptions A ConsentOptions object to tell the SDK what it is allowed to do.
         *
         * @return The API token for this session.
         */
        @JvmStatic
        override fun start(apiKey: String, context: Context, consentOptions: ConsentOptions): APIToken {
            // Without a handler argument, authorization challenges go to DefaultChallengeHandler.
            return SessionStarter.start(Companion, apiKey, context, consentOptions, DefaultChallengeHandler())
        }

        @JvmStatic
        override fun start(
                apiKey: String,
                context: Context,
                consentOptions: ConsentOptions,
                onAuthorizationChallenge: AuthorizationChallengeHandler?
        ): APIToken {
            return SessionStarter.start(Companion, apiKey, context, consentOptions, onAuthorizationChallenge)
        }

        /**
         * Start the NumberEight SDK. Data processing will occur on background threads.
         *
         * @param apiKey The API key, as provided by NumberEight to the developer.
         * @param context The context this method will use to get information about the application,
         * and persistent state directories.
         * @param consentOptions A ConsentOptions object to tell the SDK what it is allowed to do.
         * @param onStart The NumberEight.OnStartListener that is called back with the result of
         * this method.
         *
         * @return The API token for this session.
         */
        @JvmStatic
        override fun start(apiKey: String, context: Context, consentOptions: ConsentOptions, onStart: OnStartListener?): APIToken {
            // The listener is queued before the session starts, so it is already registered when
            // start completes. Because the queue is a set, adding the same listener twice
            // registers it only once.
            onStart?.let { synchronized(lock) { startListeners.add(it) } }
            return SessionStarter.start(Companion, apiKey, context, consentOptions, DefaultChallengeHandler())
        }

        @JvmStatic
        override fun start(
                apiKey: String,
                context: Context,
                consentOptions: ConsentOptions,
                onAuthorizationChallenge: AuthorizationChallengeHandler?,
                onStart: OnStartListener?
        ): APIToken {
            // The listener is queued before starting, as in the overload without a challenge
            // handler.
            onStart?.let { synchronized(lock) { startListeners.add(it) } }
            return SessionStarter.start(Companion, apiKey, context, consentOptions, onAuthorizationChallenge)
        }

        /**
         * Reload the NumberEight subsystems. Does nothing if NumberEight is not supposed to be running.
         */
        @JvmStatic
        override fun reload() {
            // The flag is read here without the lock. A stop that lands after this check is still
            // followed by the posted restart.
            if (!isSupposedToBeRunning) {
                return
            }

            // Reload runs later on the main thread, so this method returns before the daemon has
            // restarted.
            ThreadExecutors.main.handler.post {
                synchronized(lock) {
                    // With no daemon, the posted task does nothing, and queued start listeners are
                    // neither called nor cleared.
                    daemon?.let { daemon ->
                        daemon.stop()

                        // The daemon is stopped before prepare, and the flag is set only after
                        // prepare. Whatever prepare does, the SDK is marked as supposed to run
                        // before the session starts.
                        SessionStarter.prepare(this)

                        isSupposedToBeRunning = true

                        try {
                            // The session is restarted with the token the daemon already holds, so
                            // reload never asks for a new key or context. Only ConsentException
                            // reaches the failure listeners. Any other exception escapes the
                            // posted task on the main thread and leaves the listeners queued.
                            SessionStarter.startSession(this, daemon.currentToken())
                            daemon.start()

                            // Notify success
                            for (listener in startListeners) {
                                listener.onSuccess()
                            }
                        } catch (ex: ConsentException) {
                            for (listener in startListeners) {
                                listener.onFailure(ex)
                            }
                        }
                        // Start listeners fire at most once. They are dropped after either outcome
                        // and must be added again to hear about a later start.
                        startListeners.clear()
                    }
                }
            }
        }

        /**
         * Stop all NumberEight functions currently running.
         */
        @JvmStatic
        override fun stop() {
            // The flag is cleared before the running check. A later reload therefore does nothing
            // even when the daemon was already idle.
            isSupposedToBeRunning = false
            if (!isRunning) {
                return
            }

            // The daemon is stopped asynchronously, so isRunning can still report true right after
            // stop returns.
            ThreadExecutors.main.handler.post {
                synchronized(lock) {
                    daemon?.stop()
                }
            }
        }

        /**
         * Returns true if the NumberEight daemon is currently running.
         * This can be queried on any thread.
         */
        @JvmStatic
        val isRunning: Boolean
            get() {
                // When no daemon exists, the SDK counts as not running.
                synchronized (lock) {
                    return daemon?.isRunning() ?: false
                }
            }

        /**
         * Returns true if NumberEight is currently supposed to be running.
         * This can be queried on any thread.
         */
        @JvmStatic
        val isStarted: Boolean
            get() {
                // Reading under the lock gives callers on other threads the latest value written
                // inside the lock.
                synchronized (lock) {
                    return isSupposedToBeRunning
                }
            }

        /**
         * Add a new data provider to NumberEight.
         * See [DataProvider] for more details.
         *
         * @param provider The instance to add to NumberEight's registry of DataProviders.
         */
        @JvmStatic
        override fun addDataProvider(provider: DataProvider) {
            // Providers are kept in insertion order in a set, so adding one twice has no effect.
            // Nothing here removes a provider.
            dataProviders.add(provider)
        }

        /**
         * These are the consent properties the SDK declares it needs through IConsentable.
         */
        override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> = listOf(
                ConsentOptionsProperty.ALLOW_PROCESSING,
                ConsentOptionsProperty.ALLOW_STORAGE,
                ConsentOptionsProperty.ALLOW_SENSOR_ACCESS,
                ConsentOptionsProperty.ALLOW_USE_FOR_SECURITY
        )

        /**
         * Consent is neither cached nor copied here. Every read and write goes through
         * ConsentService.
         */
        @JvmStatic
        override var consentOptions: ConsentOptions
            get() = ConsentService.consent
            set(value) {
                ConsentService.consent = value
            }

        /**
         * Add a listener which will be notified when the consent options change.
         *
         * @param listener The new listener.
         */
        @JvmStatic
        override fun addOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.addListener(listener)
        }

        /**
         * Remove a listener from receiving consent change notifications.
         */
        @JvmStatic
        override fun removeOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.removeListener(listener)
        }

        /**
         * Add a start listener. It is called immediately if NumberEight has already started.
         * @param listener The listener to add.
         */
        @JvmStatic
        override fun addOnStartListener(listener: OnStartListener) {
            synchronized(lock) {
                // The check and the enqueue happen under one lock, so a listener cannot slip in
                // between a start finishing and the queue being drained. Monitors are reentrant,
                // so isStarted taking the same lock here is fine. The listener runs on the
                // caller's thread while the lock is held. It also reports the requested state, so
                // onSuccess can fire before the daemon is actually running.
                if (isStarted) {
                    listener.onSuccess()
                } else {
                    startListeners.add(listener)
                }
            }
        }

        /**
         * Create a new instance of a snapshotter object that will create instances of Snapshot.
         *
         * @param topics The list of topics to include in a snapshot with default parameters.
         * @return A Snapshotter to create a single snapshot.
         */
        @JvmStatic
        override fun makeSnapshotter(topics: List<String>): Snapshotter {
            // An empty filter map means every topic uses default parameters.
            return Snapshotter(topics, emptyMap())
        }

        /**
         * Create a new instance of a snapshotter object that will create instances of Snapshot.
         *
         * @param topics A map of topic names and parameters to include in a snapshot.
         * @return A Snapshotter to create a single snapshot.
         */
        @JvmStatic
        override fun makeSnapshotter(topics: Map<String, Parameters>): Snapshotter {
            // Each topic's Parameters is reduced to its filter. The topic list follows the map's
            // iteration order.
            val filtersMap = topics.mapValues { it.value.getFilter() }
            return Snapshotter(topics.keys.toList(), filtersMap)
        }

        /**
         * Returns the IAB vendor id of the SDK.
         */
        @JvmStatic
        @get:JvmName("getIABVendorId")
        val IAB_VENDOR_ID: Int by lazy {
            // The native libraries are loaded before ConsentService is asked. The value is
            // computed once and then reused.
            load()
            ConsentService.getIABVendorId()
        }

        /**
         * Deletes all data generated by the SDK on this device. This will temporarily stop NumberEight
         * if it was running, so cancel any operations before you call this.
         * @param context The context to use when processing this request.
         */
        @JvmStatic
        override fun deleteUserData(context: Context) {
            Log.d(LOG_TAG, "NumberEight is deleting its data.")
            // Unlike stop and reload, deletion runs synchronously on the caller's thread and holds
            // the lock throughout. Start, reload and stop work cannot interleave with the erase.
            synchronized(lock) {
                // Pause the daemon.
                val wasRunning = isStarted
                // The requested state is recorded before anything changes, so the SDK is restarted
                // only if it was meant to be running.
                if (isStarted) {
                    Log.d(LOG_TAG, "NumberEight will now stop to delete data.")
                    daemon?.stop()
                    SessionStarter.prepare(Companion)
                }
                // Data is erased whether or not the SDK was started.
                UserDataEraser.erase(Companion, context)
                Log.d(LOG_TAG, "Data deleted.")
                if (wasRunning) {
                    Log.d(LOG_TAG, "NumberEight will now restart.")
                    try {
                        // A restart needs an existing daemon. A ConsentException is swallowed,
                        // which leaves the daemon stopped without telling any listener.
                        daemon?.let { daemon ->
                            // Start the daemon again.
                            SessionStarter.startSession(Companion, daemon.currentToken())
                            daemon.start()
                        }
                    } catch (e: ConsentException) {
                        // Restart failures are ignored
                    }
                }
            }
        }

        /**
         * Get this device's persistent id. This can be useful for doing server-side debugging of
         * crashes.
         * @param context The application context.
         * @return The device ID.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            return AuthService.getDeviceId(context)
        }

        /**
         * The companion initializer runs on the first access to any companion member. This makes
         * sure the native libraries and services exist before start, subscriptions or the engine
         * are used.
         */
        init {
            load()
        }

        /**
         * The method is synchronized on the companion, so concurrent callers load the libraries
         * only once. Calls after the first success do nothing.
         */
        @Synchronized
        internal fun load() {
            if (!loaded) {
                // The shared C++ runtime is loaded before the JNI library that links against it.
                // Loading them in the reverse order can fail on devices that do not resolve that
                // dependency on their own.
                System.loadLibrary("c++_shared")
                System.loadLibrary("necore-jni")
                // The flag is set before initServices, so a reentrant call to load from service
                // setup returns at once. If a loadLibrary call throws, the flag stays false and
                // the next call tries again.
                loaded = true
                ServiceManager.initServices()
            }
        }
    }
}
