package ai.numbereight.sdk.common.exceptions

/**
 * The kind of a [QoSError], sent to and from native code by ordinal.
 */
enum class QoSErrorType
