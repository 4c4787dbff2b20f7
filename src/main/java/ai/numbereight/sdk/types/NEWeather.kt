package ai.numbereight.sdk.types

/**
 * The weather, e.g. "rain".
 */
class NEWeather(value: String) : NEType(value)
