package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import java.util.Locale

/**
 * Service which returns the user's locale settings.
 */
object LocaleService {

	/**
	 * Get the user's country code, as reported by the OS. See [Locale.getCountry] for details.
	 *
	 * @param context [Context] object
	 *
	 * @return Country as a String
	 */
	@JvmStatic
	fun getCountryCode(context: Context): String =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 the first configured locale is the primary one. The country is empty if
			// that locale names no region.
			context.resources.configuration.locales[0].country
		} else {
			// Before API 24 only the single deprecated locale field exists.
			@Suppress("DEPRECATION")
			context.resources.configuration.locale.country
		}

	/**
	 * Get the user's current country code, as reported by the network provider. Can be null if
	 * unavailable. See [TelephonyManager.getNetworkCountryIso] for details.
	 *
	 * @param context [Context] object
	 *
	 * @return Country as a String or null if unavailable.
	 */
	@JvmStatic
	fun getNetworkCountryCode(context: Context): String? =
		try {
			(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)
				?.networkCountryIso
		} catch (e: Exception) {
			// Any failure gives null, the same as a device with no telephony service, where the
			// cast yields null.
			Log.e("LocaleService", "Can't get network country code.", e)
			null
		}

	/**
	 * Get the user's default language. See [Locale.getLanguage] for details.
	 *
	 * @param context [Context] object
	 *
	 * @return ISO-639 language code
	 */
	@JvmStatic
	fun getLanguageCode(context: Context): String =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The language comes from the same primary locale used for the country code, so the
			// two stay consistent.
			context.resources.configuration.locales[0].language
		} else {
			@Suppress("DEPRECATION")
			context.resources.configuration.locale.language
		}

	/**
	 * Get the user's country code, as reported by the OS. See [getCountryCode] for details.
	 *
	 * @return Country as a String or null if there is no context.
	 */
	@JvmStatic
	private fun getCountryCodeImpl(): String? {
		val context = NumberEight.currentContext()
		return if (context == null) {
			// With no context, this logs and returns null instead of throwing, so native callers
			// must handle null.
			Log.e("LocaleService", "Can't get user country code: no context.")
			null
		} else {
			getCountryCode(context)
		}
	}

	/**
	 * Get the user's current country code, as reported by the network provider. See
	 * [getNetworkCountryCode] for details.
	 *
	 * @return Country as a String or null if unavailable.
	 */
	@JvmStatic
	private fun getCurrentCountryCodeImpl(): String? {
		val context = NumberEight.currentContext()
		return if (context == null) {
			Log.e("LocaleService", "Can't get network country code: no context.")
			null
		} else {
			getNetworkCountryCode(context)
		}
	}

	/**
	 * Get the user's default language. See [getLanguageCode] for details.
	 *
	 * @return ISO-639 language code
	 */
	@JvmStatic
	private fun getLanguageCodeImpl(): String? {
		val context = NumberEight.currentContext()
		return if (context == null) {
			Log.e("LocaleService", "Can't get user language: no context.")
			null
		} else {
			getLanguageCode(context)
		}
	}

	/**
	 * Called internally to register the locale service. Must be called before any other method
	 * calls.
	 */
	private external fun register()

	/**
	 * Called internally to register the locale service.
	 */
	fun registerService() {
		register()
	}

}
