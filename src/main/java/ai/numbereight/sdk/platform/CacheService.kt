package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value storage for static caching of data between app launches.
 */
object CacheService {

	/**
	 * Callback interface to listen to changes to a persistent storage value
	 */
	interface ObserverCallback {

		/**
		 * Called when the underlying storage value changes
		 * @param newValue New value, or ``null`` if deleted
		 */
		fun onChange(newValue: String?)

	}

	/**
	 * Class representing a storage observing request originating from [observe]. It also holds onto
	 * the observation callback. The class can be garbage collected or it can be cancelled by
	 * calling [cancel] directly, which will remove the underlying callback.
	 */
	class Observer {

		/**
		 * Unique identifier for the underlying native object.
		 */
		private var uuid: String? = null

		/**
		 * Cancel this observation
		 */
		fun cancel() {
			// The identifier is passed as it is held, which may be null.
			cancelImpl(uuid)
		}

		/**
		 * Called by the Garbage Collector. Automatically cancels the underlying observation
		 * callback. Equivalent to calling [cancel].
		 */
		protected fun finalize() {
			// Cancels once the observer is collected, so a caller must keep the returned Observer
			// referenced for as long as change callbacks are wanted.
			cancel()
		}

		/**
		 * Implementation of [cancel] functionality.
		 * @param uuid Unique identifier of the underlying native object
		 */
		private external fun cancelImpl(uuid: String?)

	}

	/**
	 * Cache storage locations.
	 */
	enum class Visibility {

		/**
		 * Cached items are stored in the SDK's own preferences of the current app.
		 */
		PRIVATE,

		/**
		 * Cached items are stored in the default preferences of the current app.
		 */
		SHARED,

	}

	/**
	 * Retrieves a value from the persistent storage with the provided [key] for [visibility].
	 * @param key Key identifier
	 * @param visibility Where the value is stored
	 *
	 * @return Value present under the provided [key], ``null`` if no such value exists
	 */
	external fun get(key: String, visibility: Visibility): String?

	/**
	 * Removes the value present under the provided [key] from [visibility].
	 * @param key Key identifier
	 * @param visibility Where the value is stored
	 */
	external fun remove(key: String, visibility: Visibility)

	/**
	 * Associates the provided [value] to the given [key] in persistent storage for [visibility].
	 * @param key Key identifier
	 * @param value Value to set
	 * @param visibility Where the value is stored
	 */
	external fun set(key: String, value: String, visibility: Visibility)

	/**
	 * Registers a callback which will be called on changes to values associated with the provided
	 * [key] in persistent storage for [visibility].
	 * @param key Key identifier
	 * @param visibility Where the value is stored
	 * @param callback Function called on changes
	 *
	 * @return The created [Observer] instance which can be used to cancel this observation
	 */
	external fun observe(key: String, visibility: Visibility, callback: ObserverCallback):
		Observer

	/**
	 * Removes all values from persistent storage.
	 */
	external fun clear()

	/**
	 * Passes a storage change on to the native observation callbacks.
	 */
	private external fun emitStorageChange(
		key: String,
		value: String?,
		visibility: Visibility
	)

	/**
	 * Called internally to register the storage service. Must be called before any other method
	 * calls.
	 */
	private external fun register()

	/**
	 * Wrapper around the [SharedPreferences] used for one [Visibility].
	 */
	private class CacheStore(
		private val visibility: Visibility,
		private val preferences: SharedPreferences
	) {

		/**
		 * List of keys being observed. Used to define where to post change notifications.
		 */
		private val keys = mutableSetOf<String>()

		/**
		 * Listener for changes to SharedPreferences. On change, the changed key is passed to the
		 * native implementation for processing.
		 */
		private val listener = object : SharedPreferences.OnSharedPreferenceChangeListener {
			override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
				// Only keys registered through watchKey are forwarded. A null key is skipped; the
				// platform sends one when the whole file is cleared.
				if (key != null && keys.contains(key)) {
					// A removed key reads as null here, so callbacks see a deletion as a null
					// value. Read like readKey, so a host app's non-string value comes through too.
					val value = readKey(key)
					emitStorageChange(key, value, visibility)
				}
			}
		}

		/**
		 * Removes the value present under the provided [key].
		 * @param key Key identifier
		 */
		fun removeKey(key: String) {
			// apply() writes to disk in the background, but the in-memory map updates at once, so
			// an immediate readKey already misses the key.
			preferences.edit().remove(key).apply()
		}

		/**
		 * Removes a callback on changes to values associated with the provided [key].
		 * @param key Key identifier
		 */
		fun unwatchKey(key: String) {
			// keys is a set, so one unwatch drops a key however many times it was watched.
			keys.remove(key)
			// The listener stays registered exactly while at least one key is watched.
			if (keys.isEmpty()) {
				preferences.unregisterOnSharedPreferenceChangeListener(listener)
			}
		}

		/**
		 * Retrieves a value from the persistent storage with the provided [key].
		 * @param key Key identifier
		 *
		 * @return Value present under the provided [key], ``null`` if no such value exists
		 */
		fun readKey(key: String) = when (val value = preferences.all[key]) {
			// Reads through the full map so values the host app stored as non-strings still come
			// back: true becomes "1", false "0", Int 42 becomes "42", Float 1.5 becomes "1.5".
			null -> null
			is Boolean -> if (value) "1" else "0"
			else -> value.toString()
		}

		/**
		 * Registers a callback on changes to values associated with the provided [key].
		 * @param key Key identifier
		 */
		fun watchKey(key: String) {
			// Registers only on the first watched key so the listener is added once.
			// SharedPreferences holds listeners weakly, and the listener field keeps this one
			// alive as long as the store.
			if (keys.isEmpty()) {
				preferences.registerOnSharedPreferenceChangeListener(listener)
			}
			// Added after the emptiness check; the other order would never see an empty set and
			// never register.
			keys.add(key)
		}

		/**
		 * Associates the provided [value] to the given [key] in persistent storage.
		 * @param key Key identifier
		 * @param value Value to set
		 */
		fun writeKey(key: String, value: String) {
			// Always stored as a String, whatever the value means; readKey turns any stored type
			// back into text.
			preferences.edit().putString(key, value).apply()
		}

		/**
		 * Removes all values from persistent storage.
		 */
		fun clearAll() {
			// Clears only the file behind this store. The other Visibility is untouched.
			preferences.edit().clear().apply()
		}

	}

	/**
	 * Stores initialised instances of [CacheStore] for reuse.
	 */
	private val stores = mutableMapOf<Visibility, CacheStore>()

	/**
	 * Returns store associated with [visibility] from [stores], or creates one.
	 *
	 * @param context [Context] object
	 * @param visibility Where the value is stored
	 *
	 * @return Instance of [CacheStore] to be used for read/write operations
	 */
	private fun getStore(context: Context, visibility: Visibility) = stores.getOrPut(visibility) {
		// One store per Visibility, built from the first context that asks and reused for every
		// later call, whatever context those pass.
		val preferences = when (visibility) {
			// A fixed file name keeps SDK entries apart from the host app's own preferences.
			Visibility.PRIVATE -> context.getSharedPreferences(
				"ai.numbereight.sdk", Context.MODE_PRIVATE
			)
			// "<package>_preferences" is the file the platform's default shared preferences use,
			// so SHARED entries are visible to the host app. For example,
			// "com.example.app_preferences".
			Visibility.SHARED -> context.getSharedPreferences(
				"${context.packageName}_preferences", Context.MODE_PRIVATE
			)
		}
		CacheStore(visibility, preferences)
	}

	/**
	 * Get cache entry defined by the provided [key] and [visibility].
	 *
	 * @param context [Context] object
	 * @param key Unique identifier to register the cache entry
	 * @param visibility Where the value is stored
	 */
	fun getValue(
		context: Context,
		key: String,
		visibility: Visibility = Visibility.PRIVATE
	): String? {
		val store = getStore(context, visibility)
		return store.readKey(key)
	}

	/**
	 * Set cache entry defined by the provided [key] and [visibility].
	 *
	 * @param context [Context] object
	 * @param key Unique identifier to register the cache entry
	 * @param value Value to set
	 * @param visibility Where the value is stored
	 */
	fun setValue(
		context: Context,
		key: String,
		value: String,
		visibility: Visibility = Visibility.PRIVATE
	) {
		val store = getStore(context, visibility)
		store.writeKey(key, value)
	}

	/**
	 * Remove cache entry defined by the provided [key] and [visibility].
	 *
	 * @param context [Context] object
	 * @param key Identifier of cache entry to be removed
	 * @param visibility Where the value is stored
	 */
	private fun removeValue(
		context: Context,
		key: String,
		visibility: Visibility
	) {
		val store = getStore(context, visibility)
		store.removeKey(key)
	}

	/**
	 * Start observing cache entries defined by the provided [key] and [visibility].
	 * @param context [Context] object
	 * @param key Unique identifier to register the cache entry
	 * @param visibility Where the value is stored
	 */
	private fun startObserving(
		context: Context,
		key: String,
		visibility: Visibility
	) {
		val store = getStore(context, visibility)
		store.watchKey(key)
	}

	/**
	 * Stop observing cache entries defined by the provided [key] and [visibility]. Reverses
	 * [startObserving].
	 * @param context [Context] object
	 * @param key Unique identifier to register the cache entry
	 * @param visibility Where the value is stored
	 */
	private fun stopObserving(
		context: Context,
		key: String,
		visibility: Visibility
	) {
		val store = getStore(context, visibility)
		store.unwatchKey(key)
	}

	/**
	 * Remove all cache entries for the current application context.
	 *
	 * <note>
	 * Only affects cache entries with a [Visibility.PRIVATE].
	 * </note>
	 *
	 * @param context [Context] object
	 */
	private fun clearStore(context: Context) {
		// Always the PRIVATE store, so entries under SHARED are never cleared here.
		val store = getStore(context, Visibility.PRIVATE)
		store.clearAll()
	}

	/**
	 * Clears the private cache using the current context.
	 */
	@JvmStatic
	private fun clearImpl() {
		// Writes, removals, observation and clearing throw without a context, while reads only log
		// and return null.
		val context = NumberEight.currentContext()
			?: throw IllegalStateException("Can't clear cache data: no context.")
		clearStore(context)
	}

	/**
	 * Reads a cache entry using the current context.
	 */
	@JvmStatic
	private fun getImpl(key: String, visibility: Visibility): String? {
		val context = NumberEight.currentContext()
		if (context == null) {
			// A read without a context gives null, the same result as a missing key.
			Log.e("CacheService", "Can't get cache data: no context.")
			return null
		}
		return getValue(context, key, visibility)
	}

	/**
	 * Starts observing a cache entry using the current context.
	 */
	@JvmStatic
	private fun observeImpl(key: String, visibility: Visibility) {
		val context = NumberEight.currentContext()
			?: throw IllegalStateException("Can't observe cache: no context.")
		startObserving(context, key, visibility)
	}

	/**
	 * Removes a cache entry using the current context.
	 */
	@JvmStatic
	private fun removeImpl(key: String, visibility: Visibility) {
		val context = NumberEight.currentContext()
			?: throw IllegalStateException("Can't remove cache data: no context.")
		removeValue(context, key, visibility)
	}

	/**
	 * Writes a cache entry using the current context.
	 */
	@JvmStatic
	private fun setImpl(key: String, value: String, visibility: Visibility) {
		val context = NumberEight.currentContext()
			?: throw IllegalStateException("Can't set cache data: no context.")
		setValue(context, key, value, visibility)
	}

	/**
	 * Stops observing a cache entry using the current context.
	 */
	@JvmStatic
	private fun unobserveImpl(key: String, visibility: Visibility) {
		val context = NumberEight.currentContext()
			?: throw IllegalStateException("Can't unobserve cache: no context.")
		stopObserving(context, key, visibility)
	}

	/**
	 * Called internally to register the storage service. Must be called before any other method
	 * calls.
	 */
	fun registerCache() {
		// Must run before any other CacheService call.
		register()
	}

}
