package ai.numbereight.sdk.types

/**
 * The things a user can consent to. Sent to native code by ordinal, so the order matters.
 */
enum class ConsentOptionsProperty {
    ALLOW_PROCESSING,
    ALLOW_STORAGE,
    ALLOW_SENSOR_ACCESS,
    ALLOW_USE_FOR_SECURITY,
    ALLOW_USE_FOR_AD_PROFILES,
    ALLOW_USE_FOR_REPORTING
}
