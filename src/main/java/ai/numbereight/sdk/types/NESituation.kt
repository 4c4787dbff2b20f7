package ai.numbereight.sdk.types

/**
 * What the user is doing, e.g. "working".
 */
class NESituation(value: String) : NEType(value)
