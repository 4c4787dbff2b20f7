package ai.numbereight.sdk.types

/**
 * Whether the user is "indoors" or "outdoors".
 */
class NEIndoorOutdoor(value: String) : NEType(value)
