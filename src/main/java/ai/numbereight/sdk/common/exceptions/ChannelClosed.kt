/*
 * Plain Exception for a closed channel, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

class ChannelClosed : Exception {
    constructor() : super()
    constructor(s: String) : super(s)
}
