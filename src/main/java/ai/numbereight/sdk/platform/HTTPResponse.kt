package ai.numbereight.sdk.platform

/**
 * An HTTPResponse instance represents a HTTP response from the server. It encapsulates information
 * like status code, headers and more.
 */
class HTTPResponse {

	/**
	 * Points to the underlying native object.
	 */
	@SuppressWarnings("unused")
	private var mNativeHandle: Long = 0

	/**
	 * Headers included within the HTTP response.
	 */
	@SuppressWarnings("unused")
	@JvmField var headers: Map<String, String>? = null

	/**
	 * Request that caused this response.
	 */
	@SuppressWarnings("unused")
	@JvmField var request: HTTPRequest? = null

	/**
	 * HTTP status code returned by the server.
	 */
	@SuppressWarnings("unused")
	@JvmField var statusCode: Int = 0

	/**
	 * Body of the response.
	 */
	@SuppressWarnings("unused")
	@JvmField var data: String? = null

	/**
	 * Native object initialiser. Called from the [HTTPResponse] constructor.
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
		// Each instance gets its native object before any accessor can run.
		create()
	}

	/**
	 * Clean-up method called when this object is garbage collected.
	 */
	protected fun finalize() {
		// The native object lives until this instance is collected, together with whatever it
		// holds.
		destroy()
	}

	/**
	 * Headers included within the HTTP response.
	 */
	external fun getHeaders(): Map<String, String>?

	/**
	 * Body of the response.
	 */
	external fun getData(): String?

	/**
	 * Request that caused this response.
	 */
	external fun getRequest(): HTTPRequest?

	/**
	 * HTTP status code returned by the server.
	 */
	external fun getStatusCode(): Int

	/**
	 * Whether the HTTP status code in this response indicates success.
	 */
	external fun ok(): Boolean

	/**
	 * Setter value for data.
	 */
	external fun setData(value: String?)

	/**
	 * Setter value for headers.
	 */
	external fun setHeaders(value: Map<String, String>)

	/**
	 * Setter value for request.
	 */
	external fun setRequest(value: HTTPRequest?)

	/**
	 * Setter value for statusCode.
	 */
	external fun setStatusCode(value: Int)

}
