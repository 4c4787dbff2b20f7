package ai.numbereight.sdk.types

/**
 * Whether the device is "locked" or "unlocked".
 */
class NELockStatus(value: String) : NEType(value)
