/*
 * Keeps one downloaded HTML file in a private directory. The file is named by the MD5 hex of its
 * source URL plus ".html", and its name and expiry are held in shared preferences. Every read
 * first checks the expiry and deletes all files once it has passed. saveNewFile empties the
 * directory, writes the body with a placeholder rewritten, then records the name and expiry
 * through update. getInstance builds one shared instance for the app.
 */
package io.voodoo.splashscreen

import android.content.Context
import android.content.SharedPreferences

import io.voodoo.splashscreen.service.locator.ServiceLocator

import java.io.File
import java.security.MessageDigest

import okhttp3.ResponseBody

import okio.Okio

class CacheManager(
    private val assetDirectory: File,
    private val sharedPreferences: SharedPreferences) {

    /**
     * Name recorded by update; it is compared against the files on disk to decide which one is
     * current.
     */
    private val currentFileName: String?
        get() = sharedPreferences.getString(CacheManager.CURRENT_FILE_NAME, "")

    /**
     * Expiry in epoch seconds; 0 means none is recorded, and refreshCache then never clears.
     */
    private val fileExpiration: Long
        get() = sharedPreferences.getLong(CacheManager.EXPIRATION_DATE, 0)
    /**
     * Check if file is cached (from host)
     * @return true if cache & valid
     */
    fun fileExist(url: String): Boolean {
        try {
            refreshCache()
            val files = assetDirectory.listFiles()
            // Only the first listed file is checked, relying on saveNewFile leaving a single file;
            // both the stored name and that file must equal the URL's hashed name.
            return if (files.isNotEmpty()) {
                val fileName = currentFileName
                fileName == url.fileName() && fileName == files[0].name
            } else {
                false
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Get current file from cache
     * @return Current file or null
     */
    val currentFile: File?
        get() {
            try {
                // Expired files are removed first, so a stale file is never returned.
                refreshCache()
                val fileName = currentFileName
                val files = assetDirectory.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.name == fileName) {
                            return file
                        }
                    }
                }
            } catch (ignored: Exception) { }
            return null
        }

    /**
     * Refresh current cache
     * -> Delete all files if cache has expired
     */
    private fun refreshCache() {
        val expiration = fileExpiration
        // Seconds are scaled to milliseconds for comparison; e.g. an expiration of 1000 becomes
        // 1,000,000 ms and is cleared once the clock reaches it.
        if (expiration != 0L && expiration * 1000 <= System.currentTimeMillis()) {
            clearCache()
        }
    }

    /**
     *
     * Clear cache (delete each file in directory)
     * @return true if no exception occurred
     */
    private fun clearCache(): Boolean {
        try {
            val files = assetDirectory.listFiles()
            if (files != null) {
                for (file in files) {
                    // Delete results are ignored; only a thrown exception makes clearCache return
                    // false.
                    file.delete()
                }
            }
            return true
        } catch (ignored: Exception) { }
        return false
    }

    fun update(url: String, expirationDate: Long) {
        val fileName = url.fileName()
        // apply persists asynchronously, but later reads through these preferences see the new
        // values at once.
        sharedPreferences.edit().putLong(CacheManager.EXPIRATION_DATE, expirationDate).putString(CacheManager.CURRENT_FILE_NAME, fileName).apply()
    }

    /**
     * Save new file in cache
     * @param url Url based on which the file name is generated
     * @param file File to replace from cache
     * @param expirationDate (timestamp in seconds)
     * @return true if saved with no exception
     */
    fun saveNewFile(url: String, file: ResponseBody?, expirationDate: Long): Boolean {
        if (file != null) {
            // The old file is removed before writing, so the directory holds only the new one, as
            // fileExist expects.
            if (!clearCache()) {
                return false
            }

            try {
                val fileName = url.fileName()
                Okio.buffer(Okio.sink(File(assetDirectory, fileName))).use { sink ->
                    var s = file.source().readUtf8()
                    // The whole body is read as UTF-8 text, and the placeholder is pointed at the
                    // bundled studio.png asset before writing.
                    s = s.replace("/*HERE:STUDIO_IMAGE_SRC*/", "file:///android_asset/studio.png")
                    sink.writeUtf8(s)
                    sink.flush()
                }

                // Preferences change only after the write succeeds, so on failure they keep the
                // old name, whose file was already deleted.
                update(url, expirationDate)
                return true
            } catch (ignored: Exception) {
            } finally {
                // The non-null body is closed whether writing succeeds or throws.
                file.close()
            }
        }
        return false
    }

    /**
     * Clear cache and delete preferences
     */
    fun clearAll() {
        clearCache()
        // With both keys removed, fileExist reports false until the next save.
        sharedPreferences.edit().remove(CacheManager.EXPIRATION_DATE).remove(CacheManager.CURRENT_FILE_NAME).apply()
    }

    private fun String.fileName(): String {
        return "${md5()}.html"
    }

    private fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        val digested = md.digest(toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, giving a 32-character name stem.
        return digested.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PREFS_NAME = "SplashScreenAd"
        private const val DIRECTORY_NAME = "voodoo_splash_asset"

        private const val EXPIRATION_DATE = ".ExpirationDate"
        private const val CURRENT_FILE_NAME = ".CurrentFileName"

        @Volatile
        private var instance: CacheManager? = null

        fun getInstance(context: Context = ServiceLocator.instance().appContext): CacheManager {
            // The lock keeps concurrent first calls from building two instances; context is used
            // only on the first call.
            synchronized(this) {
                if (instance == null) {
                    instance = CacheManager(context.getDir(DIRECTORY_NAME, Context.MODE_PRIVATE), context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
                }
                return instance!!
            }
        }
    }
}
