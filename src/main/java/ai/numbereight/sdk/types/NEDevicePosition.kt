package ai.numbereight.sdk.types

/**
 * Where the device is held, e.g. "in_hand".
 */
class NEDevicePosition(value: String) : NEType(value)
