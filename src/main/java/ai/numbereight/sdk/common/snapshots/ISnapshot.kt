/*
 * Interface for keyed state that can be read as a map or rendered as a string.
 */
package ai.numbereight.sdk.common.snapshots

interface ISnapshot<R> {
    fun toDict(): Map<String, R>
    override fun toString(): String
    fun toString(formatter: IFormatter<R>): String
}
