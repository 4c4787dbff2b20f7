package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight

/**
 * Service which handles user's consent state and responds to its changes.
 */
object ConsentService {

	/**
	 * Set of registered [NumberEight.OnConsentChangeListener] callbacks.
	 */
	private val listeners = mutableSetOf<NumberEight.OnConsentChangeListener>()

	/**
	 * Get the IAB vendor ID.
	 */
	@JvmStatic
	external fun getIABVendorId(): Int

	/**
	 * Called internally to register the consent service. Must be called before any other method
	 * calls.
	 */
	private external fun register()

	/**
	 * Get the current consent values for the app.
	 */
	private external fun getNative(): ConsentOptions

	/**
	 * Field representing the [ConsentOptions] for the application.
	 */
	var consent: ConsentOptions
		get() {
			// Every read asks the native side, so no Kotlin copy can go stale.
			return getNative()
		}
		/**
		 * Only code in this module can change consent; outside callers can read it only.
		 */
		internal set(value) {
			setNative(value)
		}

	/**
	 * Set the current consent values for the app.
	 */
	private external fun setNative(consentOptions: ConsentOptions)

	/**
	 * Registers [NumberEight.OnConsentChangeListener] callback, which will be called whenever
	 * consent changes.
	 *
	 * @param listener [NumberEight.OnConsentChangeListener] to register
	 */
	@JvmStatic
	fun addListener(listener: NumberEight.OnConsentChangeListener) {
		listeners.add(listener)
	}

	/**
	 * Unregisters provided [NumberEight.OnConsentChangeListener] callback.
	 *
	 * @param listener [NumberEight.OnConsentChangeListener] to unregister
	 */
	@JvmStatic
	fun removeListener(listener: NumberEight.OnConsentChangeListener) {
		listeners.remove(listener)
	}

	/**
	 * Called when consent changes by calling all registered
	 * [NumberEight.OnConsentChangeListener] callbacks.
	 *
	 * @param consentOptions New [ConsentOptions] value
	 */
	@JvmStatic
	fun onConsentChange(consentOptions: ConsentOptions) {
		// Iterates over a copy so a listener may add or remove listeners during its callback.
		// Being a set, a listener added twice is called once.
		listeners.toSet().forEach { listener ->
			listener.consentChanged(consentOptions)
		}
	}

	/**
	 * Called internally to register the consent service. Must be called before any other method
	 * calls.
	 */
	fun registerService() {
		register()
	}

}
