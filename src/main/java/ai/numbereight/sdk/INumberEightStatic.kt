package ai.numbereight.sdk

import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.snapshots.Snapshotter
import android.content.Context

/**
 * Static entry points. The four start overloads differ only in two optional callbacks, and both
 * may be null. Each returns an APIToken.
 */
interface INumberEightStatic {

    /**
     * Starts NumberEight.
     */
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions): NumberEight.APIToken

    /**
     * Starts NumberEight.
     *
     * @param onStart Callback to be called when the SDK has started.
     */
    fun start(
        apiKey: String,
        context: Context,
        consentOptions: ConsentOptions,
        onStart: NumberEight.OnStartListener?,
    ): NumberEight.APIToken

    /**
     * Starts NumberEight.
     *
     * @param apiKey NumberEight API key
     */
    fun start(
        apiKey: String,
        context: Context,
        consentOptions: ConsentOptions,
        onAuthorizationChallenge: AuthorizationChallengeHandler?,
    ): NumberEight.APIToken

    /**
     * Starts NumberEight.
     *
     * @param onStart Callback to be called when the SDK has started.
     */
    fun start(
        apiKey: String,
        context: Context,
        consentOptions: ConsentOptions,
        onAuthorizationChallenge: AuthorizationChallengeHandler?,
        onStart: NumberEight.OnStartListener?,
    ): NumberEight.APIToken

    /**
     * Takes its own Context rather than relying on the one passed to start.
     */
    fun deleteUserData(context: Context)

    /**
     * Adds a callback to be called when the SDK has started.
     */
    fun addOnStartListener(listener: NumberEight.OnStartListener)

    /**
     * Stop NumberEight SDK from running.
     */
    fun stop()

    /**
     * Shut down and restart NumberEight.
     */
    fun reload()

    /**
     * Add a data provider to the platform.
     */
    fun addDataProvider(provider: NumberEight.DataProvider)

    /**
     * Creates a [Snapshotter] for the given topic filters
     */
    fun makeSnapshotter(topics: Map<String, Parameters> = Snapshotter.defaultFilters): Snapshotter

    /**
     * Creates a [Snapshotter] for the given topics using default Parameters
     */
    fun makeSnapshotter(topics: List<String>): Snapshotter

}
