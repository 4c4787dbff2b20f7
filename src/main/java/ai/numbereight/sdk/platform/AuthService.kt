/*
 * Runs API-key checks and registration through native functions and gives native code static
 * helpers for device identity, install time, and two files in the numbereight folder of the app's
 * files directory: a session key and a server public key. Every helper that needs a Context gets
 * it from NumberEight.currentContext(). When no context is set, each helper returns null, false, 0
 * or an empty string. checkSessionKey combines these by decrypting a session key with the server
 * key and matching one field against a device hash.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.AuthException

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import java.io.File
import java.security.KeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID

import javax.crypto.Cipher

import kotlin.jvm.JvmStatic

@Suppress("KotlinJniMissingFunction")
object AuthService {

    interface AuthCallback {
        fun authUpdated(success: Boolean, ex: AuthException?)
    }

    private external fun checkApiKeyNative(apiKey: String, callback: AuthCallback)

    external fun getApiKey(): String
    external fun setApiKey(apiKey: String)

    private external fun register()

    /**
     * Wraps the lambda in an AuthCallback, so native code can report the result and any
     * AuthException.
     */
    fun checkApiKey(apiKey: String, callback: (Boolean, AuthException?) -> Unit) {
        checkApiKeyNative(apiKey, object : AuthCallback {
            override fun authUpdated(success: Boolean, ex: AuthException?) {
                callback(success, ex)
            }
        })
    }

    fun startRegistration() {
        register()
    }

    /**
     * Reads the id cached under device_id. On a miss it creates a random UUID, upper-cases it in
     * the default locale, stores it and returns it.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val cacheDeviceId = CacheService.getValue(context, "device_id")
        return if(cacheDeviceId != null) {
            cacheDeviceId
        } else {
            val deviceId = UUID.randomUUID().toString().toUpperCase(Locale.getDefault())
            CacheService.setValue(context, "device_id", deviceId)
            deviceId
        }
    }

    /**
     * Returns false when no context is set. Otherwise it decrypts sessionKey with the RSA public
     * key parsed from the X.509-encoded serverKey and splits the text on U+001F. It requires
     * exactly four fields and throws KeyException if there are not. Errors from parsing or
     * decryption propagate to the caller.
     */
    @JvmStatic
    @Throws(KeyException::class, Exception::class)
    fun checkSessionKey(serverKey: ByteArray, sessionKey: ByteArray): Boolean {
        NumberEight.currentContext()?.apply {
            val keyBytes = X509EncodedKeySpec(serverKey)
            val keyFactory = KeyFactory.getInstance("RSA")
            val pubKey = keyFactory.generatePublic(keyBytes)
            val decoder = Cipher.getInstance("RSA")
            decoder.init(Cipher.DECRYPT_MODE, pubKey)
            val skey = String(decoder.doFinal(sessionKey)).split('\u001F')
            if (skey.size != 4) {
                throw KeyException("Session key check failed: expected 4 parts, got ${skey.size}")
            }
            // SHA-256 over the device id followed by the package name, in that order, each as
            // UTF-8 bytes.
            val sha = MessageDigest.getInstance("SHA-256")
            val deviceId = getDeviceId(this)
            val pkg = this.packageName
            sha.update(deviceId.toByteArray())
            sha.update(pkg.toByteArray())
            // Base64 with flag 0 ends its output with a newline; trimEnd strips it so the hash can
            // equal the third decrypted field.
            val secretHash = Base64.encode(sha.digest(), 0).toString(Charsets.UTF_8).trimEnd()
            return skey[2] == secretHash
        }

        return false
    }

    /**
     * Returns PackageInfo.firstInstallTime in milliseconds since the epoch, or 0 without a
     * context; throws NameNotFoundException if the package lookup fails.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun firstLaunchTime(): Long {
        NumberEight.currentContext()?.also {
            return it.packageManager.getPackageInfo(it.packageName, 0).firstInstallTime
        }

        return 0
    }

    /**
     * Returns null when there is no context, the file is missing or empty, or reading fails; a
     * read failure is logged.
     */
    @JvmStatic
    fun loadSessionKey(): ByteArray? {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/session.key")
            if (file.exists()) {
                try {
                    val content = file.readBytes()
                    if (content.size != 0) {
                        return content
                    }
                } catch (ex: Exception) {
                    Log.w("AuthService", "Failed to load session key", ex)
                }
            }
        }

        return null
    }

    /**
     * Returns true whether or not a file existed; returns false only when no context is set or an
     * exception is caught.
     */
    @JvmStatic
    fun clearSessionKey(): Boolean {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/session.key")
            try {
                if (file.exists()) {
                    file.delete()
                }

                return true
            } catch (ex: Exception) {
                Log.w("AuthService", "Failed to clear session key", ex)
            }
        }

        return false
    }

    /**
     * Creates the numbereight folder first, then overwrites any existing file; returns false
     * without a context or when writing throws.
     */
    @JvmStatic
    fun saveSessionKey(key: ByteArray): Boolean {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/session.key")
            try {
                file.parentFile!!.mkdirs()
                file.writeBytes(key)

                return true
            } catch (ex: Exception) {
                Log.w("AuthService", "Failed to save session key", ex)
            }
        }

        return false
    }

    /**
     * Follows the same rules as loadSessionKey, applied to neserver.der.
     */
    @JvmStatic
    fun loadServerPublicKey(): ByteArray? {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/neserver.der")
            if (file.exists()) {
                try {
                    val content = file.readBytes()
                    if (content.size != 0) {
                        return content
                    }
                } catch (ex: Exception) {
                    Log.w("AuthService", "Failed to load server's public key", ex)
                }
            }
        }

        return null
    }

    /**
     * Follows the same rules as clearSessionKey, applied to neserver.der.
     */
    @JvmStatic
    fun clearServerPublicKey(): Boolean {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/neserver.der")
            try {
                if (file.exists()) {
                    file.delete()
                }

                return true
            } catch (ex: Exception) {
                Log.w("AuthService", "Failed to clear server's public key", ex)
            }
        }

        return false
    }

    @JvmStatic
    fun saveServerPublicKey(key: ByteArray): Boolean {
        NumberEight.currentContext()?.also {
            val file = File(it.filesDir, "numbereight/neserver.der")
            try {
                file.parentFile!!.mkdirs()
                file.writeBytes(key)

                return true
            } catch (ex: Exception) {
                Log.w("AuthService", "Failed to save server's public key", ex)
            }
        }

        return false
    }

    /**
     * Overload that needs no context argument; with no current context it returns an empty string
     * instead of generating an id.
     */
    @JvmStatic
    fun getDeviceId(): String {
        NumberEight.currentContext()?.also {
            return getDeviceId(it)
        }

        return ""
    }

}
