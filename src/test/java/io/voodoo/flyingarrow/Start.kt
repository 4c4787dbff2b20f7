/*
 * Steps the main looper's clock by hand and prints what it finds instead of asserting it. The
 * first MainActivity is advanced 300 ms to its splash, and the activity and splash windows are
 * drawn into one bitmap; NATIVE graphics mode makes that drawing produce real pixels. It then
 * waits in real time for the cached page, advances 3000 ms, and builds a second MainActivity in
 * the same process.
 */
package io.voodoo.flyingarrow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import io.voodoo.splashscreen.CacheManager

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

import standin.StandInServer

/**
 * Starts the app (`mvn -Pstart test`): MainActivity under Robolectric beside the campaign server
 * stand-in, printing the app's log and saving what shows to target/start.png. A second start
 * shows the campaign page that the first one cached.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Sends the app's android.util.Log output to standard out.
        ShadowLog.stream = System.out
        val server = StandInServer()
        System.setProperty("server.url", server.url())
        server.addCampaign("<html><body><img src=\"/*HERE:STUDIO_IMAGE_SRC*/\"></body></html>", System.currentTimeMillis() / 1000 + 3600)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val splash = ShadowDialog.getLatestDialog()
        // Runs the tasks already due without moving the clock any further.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(screen))
        // The splash is drawn over the activity in the same bitmap, from its top-left corner.
        splash.window!!.decorView.draw(Canvas(screen))
        // PNG is lossless, so the quality of 100 is ignored; the path is relative to the working
        // directory.
        File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: the native splash shows; saved target/start.png")

        val end = System.currentTimeMillis() + 10_000
        // Polls real time, not looper time, and gives up after 10 s, when currentFile may still be
        // null.
        while (CacheManager.getInstance().currentFile == null && System.currentTimeMillis() < end) Thread.sleep(50)
        println("Start: cached campaign page: " + CacheManager.getInstance().currentFile?.readText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        println("Start: splash gone: " + !splash.isShowing)

        // The cache isn't reset between the two starts, so the second start finds what the first
        // one cached.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("Start: the next start's splash shows " + shadowOf(page).lastLoadedUrl)
        server.stop()
    }
}
