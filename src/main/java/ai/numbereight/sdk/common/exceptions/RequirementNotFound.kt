/*
 * Plain Exception for a requirement that could not be found, optionally with a message.
 */
package ai.numbereight.sdk.common.exceptions

class RequirementNotFound : Exception {
    constructor() : super()
    constructor(s: String) : super(s)
}
