package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

class Magnetometer(engine: Engine, context: Context): Closeable {

    /**
     * Creates exactly one Magnetometer per init call. It needs sensor-access consent and no
     * Android permissions.
     */
    companion object : IDaemonInitializable {
        override fun init(params: IDaemonInitializable.Params): List<Magnetometer> = listOf(
                Magnetometer(params.engine, params.context)
        )

        override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> =
            listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)

        override fun getRequiredPermissions(): List<String> = emptyList()
    }

    // Handle to native instance
    private var mNativeHandle: Long = 0

    /**
     * Creates the native Magnetometer instance bound to this object
     */
    private external fun create(engine: Engine, context: Context)

    /**
     * Destroys the native Magnetometer instance
     */
    private external fun destroy()

    // Release the native Magnetometer instance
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
