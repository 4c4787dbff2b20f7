package ai.numbereight.sdk.engine.sensor

/**
 * A sensor whose values are made from other topics it subscribes to.
 */
interface ICompoundSensor : ISensor
