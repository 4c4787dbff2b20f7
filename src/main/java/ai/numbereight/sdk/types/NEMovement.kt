package ai.numbereight.sdk.types

/**
 * Whether the device is "moving" or "still".
 */
class NEMovement(value: String) : NEType(value)
