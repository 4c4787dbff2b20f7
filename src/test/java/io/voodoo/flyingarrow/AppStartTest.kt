/*
 * Launches MainActivity under Robolectric against a StandInServer and checks the order of a first
 * start. StartTimeStats reports launching after create but not after resume, the content view's
 * first child is the UnityPlayer, and one toast shows. The splash dialog appears after exactly 300
 * ms of looper time, and the campaign page is cached after that. Each test resets the cache first
 * and stops the server afterwards.
 */
package io.voodoo.flyingarrow

import android.os.Looper
import android.view.ViewGroup

import com.safedk.android.analytics.StartTimeStats
import com.unity3d.player.UnityPlayer

import io.voodoo.splashscreen.CacheManager
import io.voodoo.splashscreen.await
import io.voodoo.splashscreen.resetCache

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The property is set while the test instance is built, before any activity reads server.url.
     */
    private val server = StandInServer().also { System.setProperty("server.url", it.url()) }

    @Before
    fun newInstall() = resetCache()

    @After
    fun stopServer() = server.stop()

    @Test
    fun startShowsThePlayerInItsLaunchWindowThenTheSplash300msLater() {
        // The expiry is in epoch seconds, one hour ahead.
        server.addCampaign("<p>next</p>", System.currentTimeMillis() / 1000 + 3600)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(StartTimeStats.getInstance().isLaunching)

        val activity = controller.start().resume().visible().get()
        assertFalse(StartTimeStats.getInstance().isLaunching)
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is UnityPlayer)
        // The save restorer's notice.
        assertEquals(1, ShadowToast.shownToastCount())

        // At 299 ms no dialog exists yet, and one more millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        await { CacheManager.getInstance().currentFile != null }
    }
}
