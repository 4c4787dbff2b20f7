package ai.numbereight.sdk.platform

/**
 * An HTTPRequest instance represents an HTTP request to the server. It encapsulates information like
 * method, headers and more.
 */
class HTTPRequest {

	/**
	 * Helper functions for the [NEHTTPCachePolicy] and [NEHTTPMethod] enums: [cachePolicyStr],
	 * [methodStr] and [isMutating].
	 */
	companion object {

		/**
		 * Represent the provided [NEHTTPCachePolicy] as a [String].
		 * @param cachePolicy [NEHTTPCachePolicy] to represent
		 *
		 * @return Equivalent [String] representation
		 */
		private external fun cachePolicyStrNative(cachePolicy: Int): String

		/**
		 * Represent the provided [NEHTTPMethod] as a [String].
		 * @param method [NEHTTPMethod] to represent
		 *
		 * @return Equivalent [String] representation
		 */
		private external fun methodStrNative(method: Int): String

		/**
		 * Check whether specified [NEHTTPMethod] can mutate server data (e.g., POST).
		 * @param method [NEHTTPMethod] to check.
		 *
		 * @return A [Boolean], ``true`` if so
		 */
		private external fun isMutatingNative(method: Int): Boolean

		/**
		 * Create a new request object on the native side.
		 *
		 * @return Internal [HTTPRequest] instance
		 */
		external fun newNERequest(): HTTPRequest

		/**
		 * Represent the provided [NEHTTPCachePolicy] as a [String].
		 * @param cachePolicy [NEHTTPCachePolicy] to represent
		 *
		 * @return Equivalent [String] representation
		 */
		fun cachePolicyStr(cachePolicy: NEHTTPCachePolicy) = cachePolicyStrNative(
			cachePolicy.ordinal
		)

		/**
		 * Check whether specified [NEHTTPMethod] can mutate server data (e.g., POST).
		 * @param method [NEHTTPMethod] to check.
		 *
		 * @return A [Boolean], ``true`` if so
		 */
		fun isMutating(method: NEHTTPMethod) = isMutatingNative(method.ordinal)

		/**
		 * Represent the provided [NEHTTPMethod] as a [String].
		 * @param method [NEHTTPMethod] to represent
		 *
		 * @return Equivalent [String] representation
		 */
		fun methodStr(method: NEHTTPMethod) = methodStrNative(
			method.ordinal
		)

	}

	/**
	 * Points to the underlying native object.
	 */
	@SuppressWarnings("unused")
	private var mNativeHandle: Long = 0

	/**
	 * Headers added to this request.
	 */
	@SuppressWarnings("unused")
	@JvmField var headers: Map<String, String>? = null

	/**
	 * Host as specified by the request (overriding the host specified in the URL).
	 */
	@SuppressWarnings("unused")
	private var host: String? = null

	/**
	 * Path representing this request. If set, the request will use this value in place of the
	 * specified URL.
	 */
	@SuppressWarnings("unused")
	private var path: String? = null

	/**
	 * URL set on this request.
	 */
	@SuppressWarnings("unused")
	@JvmField var url: String? = null

	/**
	 * Body data set on this request.
	 */
	@SuppressWarnings("unused")
	@JvmField var data: String? = null

	/**
	 * Native object initialiser. Called from the [HTTPRequest] constructor.
	 * <p>
	 * Calling this method initialises the native side of this object and is required for
	 * this object to work properly.
	 */
	private external fun create()

	/**
	 * Native object destroy method. Called from [finalize].
	 * <p>
	 * Calling this method destroys the native side of this object.
	 */
	private external fun destroy()

	/**
	 * Initialiser for this class. It attempts to construct a native object.
	 */
	init {
		// Each instance built in Kotlin gets its native object before any getter or setter can
		// run.
		create()
	}

	/**
	 * Clean-up method called when this object is garbage collected.
	 */
	protected fun finalize() {
		// The native object is freed only when this instance is collected. There is no explicit
		// close.
		destroy()
	}

	/**
	 * Headers added to this request.
	 */
	external fun getHeaders(): MutableMap<String, String>?

	/**
	 * Body of the request.
	 */
	external fun getData(): String?

	/**
	 * Cache policy to be applied to this request.
	 */
	fun getCachePolicy() =
		getCachePolicyNative()
			.let { index ->
				if (index in NEHTTPCachePolicy.values().indices) {
					// Maps the native index back by ordinal. With six policies, index 3 gives
					// ReturnCacheDataElseLoad, and 6 or -1 gives DefaultCachePolicy.
					NEHTTPCachePolicy.values()[index]
				} else {
					NEHTTPCachePolicy.DefaultCachePolicy
				}
			}

	/**
	 * Native getter value for cachePolicy.
	 * To be used internally to get the correct [NEHTTPCachePolicy] enum object.
	 */
	private external fun getCachePolicyNative(): Int

	/**
	 * Getter value for cachePolicyStr.
	 */
	external fun getCachePolicyStr(): String

	/**
	 * Host as specified by the request (overriding the host specified in the URL).
	 */
	external fun getHost(): String?

	/**
	 * HTTP method of this request.
	 */
	fun getMethod() =
		getMethodNative()
			.let { index ->
				if (index in NEHTTPMethod.values().indices) {
					// Nine methods give valid indices 0 to 8. Index 2 gives POST, and 9 falls back
					// to GET.
					NEHTTPMethod.values()[index]
				} else {
					NEHTTPMethod.GET
				}
			}

	/**
	 * Native getter value for method.
	 * To be used internally to get the correct [NEHTTPMethod] enum object.
	 */
	private external fun getMethodNative(): Int

	/**
	 * Getter value for methodStr.
	 */
	external fun getMethodStr(): String

	/**
	 * Path representing this request. If set, the request will use this value in place of the
	 * specified URL.
	 */
	external fun getPath(): String?

	/**
	 * URL added to this request.
	 */
	external fun getUrl(): String?

	/**
	 * Setter value for cachePolicy.
	 */
	fun setCachePolicy(value: NEHTTPCachePolicy) {
		// Sent as an ordinal, so the order of the NEHTTPCachePolicy constants is shared with the
		// native side.
		setCachePolicyNative(value.ordinal)
	}

	/**
	 * Native setter value for cachePolicy.
	 * To be used internally to set the correct [NEHTTPCachePolicy] enum object.
	 */
	private external fun setCachePolicyNative(cachePolicy: Int)

	/**
	 * Setter value for data.
	 */
	external fun setData(value: String?)

	/**
	 * Setter value for header.
	 */
	external fun setHeader(key: String, value: String)

	/**
	 * Setter value for headers.
	 */
	external fun setHeaders(value: Map<String, String>)

	/**
	 * Setter value for host.
	 */
	external fun setHost(value: String?)

	/**
	 * Setter value for method.
	 */
	fun setMethod(value: NEHTTPMethod) {
		// Sent as an ordinal, so the order of the NEHTTPMethod constants is shared with the native
		// side.
		setMethodNative(value.ordinal)
	}

	/**
	 * Native setter value for method.
	 * To be used internally to set the correct [NEHTTPMethod] enum object.
	 */
	private external fun setMethodNative(method: Int)

	/**
	 * Setter value for path.
	 */
	external fun setPath(value: String?)

	/**
	 * Runs this request on the [HTTPService].
	 */
	fun call(callback: HTTPService.RequestCallback) {
		// Goes through the shared ServiceManager's httpService, whose httpRequest is declared to
		// throw IllegalArgumentException.
		ServiceManager.httpService.httpRequest(this, callback)
	}

}
