package ai.numbereight.sdk.types

/**
 * The time of day, e.g. "morning".
 */
class NETime(value: String) : NEType(value)
