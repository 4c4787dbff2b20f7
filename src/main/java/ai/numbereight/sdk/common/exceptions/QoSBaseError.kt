/*
 * Open unchecked base shared by InvalidQoSLevelAdjust and QoSError.
 */
package ai.numbereight.sdk.common.exceptions

open class QoSBaseError : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
