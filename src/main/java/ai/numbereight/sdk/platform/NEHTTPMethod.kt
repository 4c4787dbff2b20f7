package ai.numbereight.sdk.platform

/**
 * HTTP methods supported by the SDK.
 */
enum class NEHTTPMethod {
	/**
	 * Sent to native code by ordinal (GET 0 to PATCH 8), so order matters.
	 */
	GET,
	HEAD,
	POST,
	DELETE,
	PUT,
	CONNECT,
	OPTIONS,
	TRACE,
	PATCH
}
