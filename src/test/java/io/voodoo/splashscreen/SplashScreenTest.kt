/*
 * Checks what VoodooSplashScreen.show puts over a game view in a Robolectric activity. With no
 * cached campaign, a dialog shows the native logo, goes away after its delay, and the next
 * campaign is fetched and cached. With a valid cached page, the dialog shows that page in a
 * WebView instead. The helpers at the end clear the CacheManager singleton between tests and poll
 * for background work.
 */
package io.voodoo.splashscreen

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

import io.voodoo.nativesplashscreen.R

import java.time.Duration

import okhttp3.MediaType
import okhttp3.ResponseBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val game = View(activity).also { activity.setContentView(it) }

    @Before
    fun setUp() {
        System.setProperty("server.url", server.url())
        resetCache()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun showsTheNativeSplashThenGoesAwayAndAsksForTheNextCampaign() {
        // This is the next campaign for show to request and cache, since the test starts with no
        // cached page.
        server.addCampaign("<p>next</p>", System.currentTimeMillis() / 1000 + 3600)

        VoodooSplashScreen.show(game, "studio.png", "4.0.0b0")

        val dialog = ShadowDialog.getLatestDialog()
        val splash = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The splash's first child shows the library's black_logo drawable.
        assertEquals(R.drawable.black_logo, shadowOf((splash.getChildAt(0) as ImageView).drawable).createdFromResId)
        assertEquals(2, splash.childCount)
        assertTrue(dialog.isShowing)

        // Advances the main looper's clock by 3 seconds, after which the splash must have
        // dismissed its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertFalse(dialog.isShowing)
        // The next campaign is cached for the next start.
        await { CacheManager.getInstance().currentFile != null }
        // The first request-campaign query carries the host's package name and the version passed
        // to show.
        val query = server.received(StandInServer.REQUEST_CAMPAIGN)[0].query
        assertTrue(query, query.contains("bundle_id=${activity.packageName}") && query.contains("vs_version=4.0.0b0"))
    }

    @Test
    fun showsTheCachedCampaignPageWhileItIsValid() {
        val cache = CacheManager.getInstance(activity)
        val body = ResponseBody.create(MediaType.parse("text/html"), "<p>campaign</p>")
        cache.saveNewFile("https://campaign/1.html", body, System.currentTimeMillis() / 1000 + 3600)
        // Read before the splash asks for the next campaign, which may replace it.
        val cached = cache.currentFile!!

        // With a null image name and a valid cached page, the dialog shows the page instead of the
        // native splash.
        VoodooSplashScreen.show(game, null, "4.0.0b0")

        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The WebView loads the cached file by its local path, not the campaign URL.
        assertEquals("file://" + cached.absolutePath, shadowOf(page).lastLoadedUrl)
    }
}

/** Drops the cache that an earlier test's app made, as a new install starts without one. */
fun resetCache() {
    // The field is static, so null is passed as the receiver; the next getInstance then builds a
    // fresh cache.
    CacheManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Polls every 20 ms until the condition holds, returning at once if it already does, and fails
 * with IllegalStateException "timed out" after 10 seconds.
 */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
