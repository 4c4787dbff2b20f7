/*
 * Declares the subscription API: a generic subscribeTo keyed by a topic string, then one group per
 * context (movement, position, indoor/outdoor, activity, place, reachability, time, lock status,
 * weather, situation), each with a callback-only form, a form taking Parameters, and an
 * argument-free unsubscribe. Subscribing methods return NumberEight, so calls can be chained on
 * the result.
 */
package ai.numbereight.sdk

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

interface INumberEight {

    /**
     * Nothing in this signature ties T to topic; the caller's choice of T states which NEType the
     * callback expects to receive.
     */
    fun <T : NEType> subscribeTo(

        topic: String,

        callback: NumberEight.SubscriptionCallback<T>

    ): NumberEight

    /**
     * Same as the two-argument form, with Parameters also passed for the subscription.
     */
    fun <T : NEType> subscribeTo(

        topic: String,

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<T>

    ): NumberEight

    /**
     * Works by topic string, while each typed unsubscribe method below takes no argument at all.
     */
    fun unsubscribeFrom(

        topic: String

    )

    /**
     * Covers every topic, however it was subscribed.
     */
    fun unsubscribeFromAll()

    /** Device movement **/

    fun onDeviceMovementUpdated(

        callback: NumberEight.SubscriptionCallback<NEMovement>

    ): NumberEight

    /**
     * Each group below repeats this shape, and the callback's type argument fixes the value type
     * delivered, here NEMovement.
     */
    fun onDeviceMovementUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEMovement>,

    ): NumberEight

    /**
     * Takes no argument, so it cannot pick out one callback among several registered for device
     * movement.
     */
    fun unsubscribeFromDeviceMovement()


    /** Device position **/

    fun onDevicePositionUpdated(

        callback: NumberEight.SubscriptionCallback<NEDevicePosition>

    ): NumberEight

    fun onDevicePositionUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEDevicePosition>,

    ): NumberEight

    fun unsubscribeFromDevicePosition()


    /** Indoor/outdoor detection **/

    fun onIndoorOutdoorUpdated(

        callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>

    ): NumberEight

    fun onIndoorOutdoorUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>,

    ): NumberEight

    fun unsubscribeFromIndoorOutdoor()


    /** Activity **/

    fun onActivityUpdated(

        callback: NumberEight.SubscriptionCallback<NEActivity>

    ): NumberEight

    fun onActivityUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEActivity>,

    ): NumberEight

    fun unsubscribeFromActivity()


    /** Place **/

    fun onPlaceUpdated(

        callback: NumberEight.SubscriptionCallback<NEPlace>

    ): NumberEight

    fun onPlaceUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEPlace>,

    ): NumberEight

    fun unsubscribeFromPlace()


    /** Reachability **/

    fun onReachabilityUpdated(

        callback: NumberEight.SubscriptionCallback<NEReachability>

    ): NumberEight

    fun onReachabilityUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEReachability>,

    ): NumberEight

    fun unsubscribeFromReachability()


    /** Time **/

    fun onTimeUpdated(

        callback: NumberEight.SubscriptionCallback<NETime>

    ): NumberEight

    fun onTimeUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NETime>,

    ): NumberEight

    fun unsubscribeFromTime()


    /** Lock status **/

    fun onLockStatusUpdated(

        callback: NumberEight.SubscriptionCallback<NELockStatus>

    ): NumberEight

    fun onLockStatusUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NELockStatus>,

    ): NumberEight

    fun unsubscribeFromLockStatus()


    /** Weather **/

    fun onWeatherUpdated(

        callback: NumberEight.SubscriptionCallback<NEWeather>

    ): NumberEight

    fun onWeatherUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NEWeather>,

    ): NumberEight

    fun unsubscribeFromWeather()


    /** Situation **/

    fun onSituationUpdated(

        callback: NumberEight.SubscriptionCallback<NESituation>

    ): NumberEight

    fun onSituationUpdated(

        parameters: Parameters,

        callback: NumberEight.SubscriptionCallback<NESituation>,

    ): NumberEight

    fun unsubscribeFromSituation()

}
