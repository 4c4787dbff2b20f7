/*
 * Registers through a native call and produces random version-4 UUID strings in the standard
 * 36-character form.
 */
package ai.numbereight.sdk.platform

import java.util.UUID

internal object UUIDService {

    private external fun register()

    fun initialize() {
        register()
    }

    @Suppress("unused")
    fun generate(): String = UUID.randomUUID().toString()
}
