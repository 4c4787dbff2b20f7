package ai.numbereight.sdk.common.snapshots

/**
 * takeSnapshot() without arguments is the String-valued shorthand for the translator overload.
 */
interface ISnapshotter {
    /**
     * Pause snapshotting
     */
    fun pause()

    /**
     * Resume snapshotting
     */
    fun resume()

    /**
     * Take a snapshot of the current state.
     */
    fun takeSnapshot(): ISnapshot<String>

    /**
     * Take a snapshot of the current state.
     */
    fun <R> takeSnapshot(translator: ITranslator<R>): ISnapshot<R>
}
