package ai.numbereight.sdk.platform

/**
 * HTTP cache policies define whether a request should serve a cached response instead of
 * loading from the server.
 */
enum class NEHTTPCachePolicy {

	/**
	 * Default caching behaviour.
	 */
	DefaultCachePolicy,

	/**
	 * Load from the originating source, ignoring local cache data.
	 */
	ReloadIgnoringLocalCacheData,

	/**
	 * Load from the originating source, ignoring local and remote cache data.
	 */
	ReloadIgnoringLocalandRemoteCacheData,

	/**
	 * Return cached data if present, otherwise load from the source.
	 */
	ReturnCacheDataElseLoad,

	/**
	 * Return cached data if present, without loading from the source.
	 */
	ReturnCacheDataDontLoad,

	/**
	 * Reload while revalidating cached data.
	 */
	ReloadRevalidatingCacheData

}
