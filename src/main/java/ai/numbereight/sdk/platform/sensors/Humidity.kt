package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

class Humidity(engine: Engine, context: Context): Closeable {

    /**
     * Creates exactly one Humidity per init call. It needs sensor-access consent and no Android
     * permissions.
     */
    companion object : IDaemonInitializable {
        override fun init(params: IDaemonInitializable.Params): List<Humidity> = listOf(
                Humidity(params.engine, params.context)
        )

        override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> =
            listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)

        override fun getRequiredPermissions(): List<String> = emptyList()
    }

    // Handle to native instance
    private var mNativeHandle: Long = 0

    /**
     * Creates the native Humidity instance bound to this object
     */
    private external fun create(engine: Engine, context: Context)

    /**
     * Destroys the native Humidity instance
     */
    private external fun destroy()

    // Release the native Humidity instance
    override fun close() = destroy()

    /**
     * Releases the native instance if the object is collected without close. Both paths call
     * destroy.
     */
    protected fun finalize() = close()

    /**
     * The native instance exists from construction until close or finalization.
     */
    init {
        create(engine, context)
    }
}
