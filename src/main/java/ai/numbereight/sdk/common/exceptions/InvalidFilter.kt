/*
 * Plain Exception reporting a rejected filter, optionally with a message.
 */
package ai.numbereight.sdk.common.exceptions

class InvalidFilter : Exception {
    constructor() : super()
    constructor(str: String) : super(str)
}
