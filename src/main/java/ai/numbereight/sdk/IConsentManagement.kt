package ai.numbereight.sdk

/**
 * Reading and changing the user's consent, and hearing about its changes.
 */
interface IConsentManagement {
    var consentOptions: ConsentOptions

    fun addOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)

    fun removeOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)
}
