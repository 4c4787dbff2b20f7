package ai.numbereight.sdk.platform

import android.content.Context

import java.io.File

/**
 * Service which holds references to file paths other platform services can use to store data. Some
 * services may be responsible for clearing those paths.
 */
object FileService {

	/**
	 * Categories of file storage. Can be used by a service to group things, e.g. clear all cached
	 * files.
	 */
	enum class Location {
		/**
		 * Sent to native code by ordinal (PERMANENT 0, CACHE 1, MODELS 2), so reordering or
		 * inserting constants changes which location is meant.
		 */
		PERMANENT,
		CACHE,
		MODELS
	}

	/**
	 * Clears a given path recursively, deleting everything in that path.
	 */
	@JvmStatic
	fun clearPath(path: String) {
		// Removes the path itself as well as everything under it. A partial failure does not stop
		// deletion of the remaining entries.
		File(path).deleteRecursively()
	}

	/**
	 * Called internally to clear data for the given location.
	 */
	private external fun clearNative(location: Int): Boolean

	/**
	 * Clear files in this location.
	 * @return Result of the native clear operation
	 */
	fun clear(location: Location): Boolean {
		return clearNative(location.ordinal)
	}

	/**
	 * Returns whether the file at a given path exists.
	 */
	fun exists(path: String, location: Location): Boolean {
		return existsNative(path, location.ordinal)
	}

	/**
	 * Called internally to register the file service. Must be called before any other method calls.
	 */
	private external fun register(modelPath: String, persistencePath: String, cachePath: String)

	/**
	 * Updates the "last accessed" timestamp of a file.
	 */
	fun touch(path: String, location: Location) {
		touchNative(path, location.ordinal)
	}

	/**
	 * Called internally to determine if a file exists.
	 *
	 * @param path Path as a String to check existence
	 * @param location Enum determines the root for the path parameter
	 *
	 * @return True if file exists within location.
	 */
	private external fun existsNative(path: String, location: Int): Boolean

	/**
	 * Called internally to update a file's timestamp.
	 *
	 * @param path Path as a String of the file to update
	 * @param fileLocation Enum determines the root for the path parameter
	 */
	private external fun touchNative(path: String, fileLocation: Int)

	/**
	 * Called internally to register the file service.
	 *
	 * @param context [Context] object
	 */
	fun registerService(context: Context) {
		val modelsPath = getModelsPath(context)
		val persistentPath = getPersistancePath(context)
		val cachePath = getCachePath(context)

		// mkdirs also creates the missing parent "numbereight" folder and does nothing if the
		// directory exists. The models directory is not created here.
		File(persistentPath).mkdirs()
		File(cachePath).mkdirs()

		// Both directories exist before the native side receives the paths.
		register(
			modelPath = modelsPath,
			persistencePath = persistentPath,
			cachePath = cachePath
		)
	}

	/**
	 * Get absolute path to models location
	 * @param context [Context] object
	 *
	 * @return Full path as string
	 */
	fun getModelsPath(context: Context): String {
		// For example, "<filesDir>/numbereight/models". Models and engine data share one parent
		// under filesDir.
		return File(context.filesDir, "numbereight/models").absolutePath
	}

	/**
	 * Get absolute path to persistent location
	 * @param context [Context] object
	 *
	 * @return Full path as string
	 */
	fun getPersistancePath(context: Context): String {
		return File(context.filesDir, "numbereight/engine").absolutePath
	}

	/**
	 * Get absolute path to cache location
	 * @param context [Context] object
	 *
	 * @return Full path as string
	 */
	fun getCachePath(context: Context): String {
		// Lives under cacheDir, which the system may empty when storage runs low, unlike the two
		// filesDir paths.
		return File(context.cacheDir, "numbereight").absolutePath
	}

}
