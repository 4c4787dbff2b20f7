package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight

import android.content.pm.PackageManager
import android.os.Build

/**
 * Service which performs network requests with the given [HTTPRequest]
 */
abstract class HTTPService {

	/**
	 * Callback interface which performs actions on the [HTTPResponse] object.
	 */
	interface RequestCallback {

		/**
		 * Performs any tasks once a [HTTPResponse] is returned.
		 * @param response A reply from the performed [HTTPRequest]
		 */
		fun call(response: HTTPResponse)

	}

	/**
	 * Implementation for [RequestCallback] used to pass [HTTPResponse] received in C++ to native
	 * calls
	 */
	private class NativeRequestCallback : RequestCallback {

		/**
		 * C++ pointer shared with the native implementation
		 */
		@SuppressWarnings("unused")
		private var mNativeHandle: Long = 0

		/**
		 * Implemented natively, passing the response to the native object behind mNativeHandle.
		 */
		override external fun call(response: HTTPResponse)

	}

	/**
	 * Returns SDK user agent that should be used for API requests. To be used when
	 * implementing [HTTPService] subclasses.
	 *
	 * @return User Agent string.
	 */
	protected val userAgent: String
		/**
		 * getPackageInfo can throw NameNotFoundException, which propagates out of this getter.
		 */
		@Throws(PackageManager.NameNotFoundException::class)
		get() {
			val userAgent = StringBuilder()

			// Add application name
			NumberEight.currentContext()?.let { context ->
				val applicationInfo = context.applicationInfo
				val packageManager = context.packageManager
				// Whitespace becomes "%20" so a multi-word label stays one token, e.g. "My App"
				// becomes "My%20App".
				val appName = packageManager.getApplicationLabel(applicationInfo)
					.replace("\\s".toRegex(), "%20")
				// A null versionName falls back to "1.0".
				val appVersion = packageManager.getPackageInfo(context.packageName, 0)?.versionName
					?: "1.0"
				userAgent.append("$appName/$appVersion ")
				userAgent.append(" ")
			}

			// Add SDK name and version
			userAgent.append("NESDKAndroid/${NumberEight.VERSION}")

			// Add OS information
			userAgent.append(" ").append("Android/${Build.VERSION.RELEASE}")

			// With a context, e.g. "My%20App/2.0  NESDKAndroid/3.5.1 Android/13". Without one,
			// only "NESDKAndroid/3.5.1 Android/13".
			return userAgent.toString()
		}

	/**
	 * Called internally to register the HTTP Service. Must be called before any other method
	 * calls.
	 */
	protected external fun register()

	/**
	 * Called internally to perform a [HTTPRequest]. Specific implementation depends on the platform.
	 */
	@Throws(IllegalArgumentException::class)
	abstract fun httpRequest(request: HTTPRequest, callback: RequestCallback)

	/**
	 * Called internally to register the HTTP service. Must be called before any other method calls.
	 */
	fun registerService() {
		register()
	}

}
