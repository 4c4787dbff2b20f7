/*
 * Exception type with an optional message and no extra state.
 */
package ai.numbereight.sdk.common.exceptions

class SensorInitWasNotCalled : Exception {
    constructor(): super()
    constructor(what: String): super(what)
}
