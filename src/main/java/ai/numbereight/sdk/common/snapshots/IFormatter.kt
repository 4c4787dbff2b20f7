/*
 * Interface that turns a string-keyed map of values into one string.
 */
package ai.numbereight.sdk.common.snapshots

interface IFormatter<R> {
    fun format(state: Map<String, R>): String
}
