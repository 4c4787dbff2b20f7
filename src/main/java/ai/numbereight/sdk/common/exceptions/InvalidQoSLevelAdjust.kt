/*
 * QoSBaseError subtype that QoSLevel's frequency setters declare through @Throws.
 */
package ai.numbereight.sdk.common.exceptions

class InvalidQoSLevelAdjust : QoSBaseError {
    constructor() : super()
    constructor(message: String) : super(message)
}
