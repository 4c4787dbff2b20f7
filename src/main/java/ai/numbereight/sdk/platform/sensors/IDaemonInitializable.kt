/*
 * Describes factories that turn a Params bundle into a list of Closeable daemons and state the
 * permissions they need; consent needs come from IConsentable.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable

/**
 * Implemented by component initializers which create daemons
 */
interface IDaemonInitializable: IConsentable {

    fun getRequiredPermissions(): List<String>
    /**
     * Defaults to no optional permissions.
     */
    fun getOptionalPermissions(): List<String> = emptyList()

    @Throws(RequirementNotFound::class)
    fun init(params: Params): List<Closeable>

    /**
     * The sensor initializers shown use only engine and context from this bundle.
     */
    data class Params(
            val apiKey: String,
            val engine: Engine,
            val context: Context,
            val looper: Looper,
            val handler: Handler

    )
}
