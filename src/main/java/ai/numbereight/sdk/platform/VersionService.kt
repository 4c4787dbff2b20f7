package ai.numbereight.sdk.platform

/**
 * Service which tells the native core which SDK version it runs in.
 */
internal object VersionService {

    private external fun register()

    fun initialize() {
        register()
    }
}
