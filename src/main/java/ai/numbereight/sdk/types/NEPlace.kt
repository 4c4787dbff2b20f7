package ai.numbereight.sdk.types

/**
 * The kind of place the user is at, e.g. "home".
 */
class NEPlace(value: String) : NEType(value)
