package ai.numbereight.sdk.types

/**
 * The user's activity, e.g. "walking".
 */
class NEActivity(value: String) : NEType(value)
