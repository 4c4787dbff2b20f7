/*
 * Runs SavesRestoringPortable.DoSmth against a context whose assets are built for each test.
 * data.save, encrypted with AES/CBC, unpacks into the app's data folder; extobb.save goes into the
 * OBB folder; extdata.save goes under Android/data/<package> on external storage. withAssets
 * writes the files as stored entries under assets/ in a temporary APK, loads it into a new
 * AssetManager by reflection, and wraps the app context to serve it. Toast counts check the
 * restorer's notices.
 */
package com.sellerel

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Environment

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaveRestoreTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val dataDir = File("/data/data/" + app.packageName)

    /**
     * setInt with a null receiver works only on a static field, and isAccessible opens the field
     * whatever its visibility.
     */
    @Before
    fun freshProcess() {
        // Each app process starts with the notice counter at zero.
        SavesRestoringPortable::class.java.getDeclaredField("callCounter").apply { isAccessible = true }.setInt(null, 0)
    }

    @After
    fun cleanUp() {
        // Only player.dat is removed after each test; the OBB and external files stay.
        File(dataDir, "player.dat").delete()
    }

    @Test
    fun restoresEachArchiveOnceFromTheAssets() {
        val context = withAssets(mapOf(
            "data.save" to encrypt(zip("player.dat", "level=7")),
            "extobb.save" to zip("main.obb", "obb"),
            "extdata.save" to zip("files/cloud.dat", "cloud")))

        SavesRestoringPortable.DoSmth(context)

        assertEquals("level=7", File(dataDir, "player.dat").readText())
        assertEquals("obb", File(File(app.filesDir.parentFile, "obb"), "main.obb").readText())
        assertEquals("cloud", File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}/files/cloud.dat").readText())
        // One toast shows for the whole run of three archives.
        assertEquals(1, ShadowToast.shownToastCount())

        // With the save deleted and the counter zeroed again, a second run restores nothing, so
        // the restore is remembered by more than callCounter.
        File(dataDir, "player.dat").delete()
        freshProcess()
        SavesRestoringPortable.DoSmth(context)
        assertFalse(File(dataDir, "player.dat").exists())
    }

    @Test
    fun aBrokenArchiveShowsItsErrorAndTheOthersAreStillRestored() {
        val context = withAssets(mapOf(
            "data.save" to "not an archive".toByteArray(),
            "extobb.save" to zip("main.obb", "obb")))

        SavesRestoringPortable.DoSmth(context)

        assertFalse(File(dataDir, "player.dat").exists())
        assertEquals("obb", File(File(app.filesDir.parentFile, "obb"), "main.obb").readText())
        // Two toasts: the broken archive's error plus the usual notice.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    /**
     * Builds a one-entry archive with the default deflate method.
     */
    private fun zip(name: String, text: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(name)); it.write(text.toByteArray()) }
    }.toByteArray()

    // The cipher, key and IV that the restorer decrypts data.save with.
    private fun encrypt(bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        // These 16 bytes must equal the restorer's IV exactly, because any other IV makes CBC
        // garble the first block and leaves the archive unreadable.
        val iv = byteArrayOf(0x68, 0x26, 0x18, 0x8A.toByte(), 0x70, 0x02, 0x42, 0xF2.toByte(), 0xBA.toByte(), 0x9F.toByte(), 0x53, 0x1C, 0x11, 0x2D, 0x98.toByte(), 0x6E)
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16), "AES"), IvParameterSpec(iv))
        // PKCS5 padding always adds 1 to 16 bytes, so a 150-byte zip encrypts to 160 bytes and a
        // 160-byte zip to 176.
        doFinal(bytes)
    }

    /** The app's context, its assets being the given files, as an APK of them would ship them. */
    private fun withAssets(files: Map<String, ByteArray>): Context {
        val apk = File.createTempFile("assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { out ->
            files.forEach { (name, bytes) ->
                // Stored, not deflated, as an APK keeps archives that are compressed already.
                out.putNextEntry(ZipEntry("assets/$name").apply {
                    // A stored entry needs its size and CRC set before it is written, or
                    // ZipOutputStream throws.
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                })
                out.write(bytes)
            }
        }
        // The no-argument constructor and addAssetPath are hidden framework API, reached by
        // reflection; once loaded, data.save opens by its bare name, without the assets/ prefix.
        @Suppress("DEPRECATION")
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only assets and the OBB folder are overridden, so packageName and filesDir match the app
        // used in the assertions.
        return object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
            // The device's OBB folder, which Robolectric doesn't give.
            override fun getObbDir(): File = File(app.filesDir.parentFile, "obb")
        }
    }
}
