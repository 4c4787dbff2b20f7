/*
 * Drives the campaign cache end to end against a local HTTP server. AdManager requests a campaign,
 * and CacheManager downloads and stores its page. The tests check what the cache holds, how a
 * missing or expired campaign empties it, how DefaultAdManager retries a failed download, and how
 * RemoteApiServiceImpl turns server and connection errors into CallResult.Error. Each test points
 * the app at the server through the server.url property and starts from a cleared CacheManager
 * singleton. Background work is awaited by polling, and retries run under runTest's virtual clock.
 */
package io.voodoo.splashscreen

import android.content.Context

import io.voodoo.splashscreen.data.api.RemoteApiServiceImpl
import io.voodoo.splashscreen.data.api.parameters.RequestAdParametersBuilder
import io.voodoo.splashscreen.data.api.utils.CallResult
import io.voodoo.splashscreen.data.module.NetworkModuleImpl
import io.voodoo.splashscreen.domain.exception.HTTPException
import io.voodoo.splashscreen.domain.exception.NetworkIOException
import io.voodoo.splashscreen.domain.exception.WsException
import io.voodoo.splashscreen.service.locator.ServiceLocator

import java.io.IOException

import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

import okhttp3.MediaType
import okhttp3.ResponseBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CampaignCacheTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free
     * loopback port, stopped in stopServer.
     */
    private val server = StandInServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Expiration in epoch seconds an hour ahead: at 5,000,000 ms it is 5,000 + 3,600 = 8,600.
     */
    private val later = System.currentTimeMillis() / 1000 + 3600

    @Before
    fun setUp() {
        // Set before the locator is initialised and before any request, so the app's calls reach
        // this test's server.
        System.setProperty("server.url", server.url())
        ServiceLocator.instance().init(context)
        resetCache()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun fetchesTheCampaignAndCachesItsPage() {
        // The page carries the studio-image placeholder, which the cached copy must have replaced
        // by the packaged asset URL.
        val url = server.addCampaign("<img src=\"/*HERE:STUDIO_IMAGE_SRC*/\">", later)

        AdManager.instance.requestAd(context, "4.0.0b0")

        val cache = CacheManager.getInstance()
        // The campaign is fetched off the test thread, so the test polls until a page is cached.
        await { cache.currentFile != null }
        assertEquals("<img src=\"file:///android_asset/studio.png\">", cache.currentFile!!.readText())
        assertTrue(cache.fileExist(url))
        // fileExist matches the exact URL, so the same page with a query string counts as not
        // cached.
        assertFalse(cache.fileExist("$url?other"))
    }

    @Test
    fun noCampaignClearsTheCache() {
        // The server was given no campaign, so request-campaign answers with a null campaign and
        // the cached page must go.
        val cache = cacheWith(later)

        AdManager.instance.requestAd(context, "4.0.0b0")

        await { cache.currentFile == null }
    }

    @Test
    fun anExpiredCacheIsCleared() {
        // Expired one second ago, so saving leaves no current file, no entry for the URL and an
        // empty asset directory.
        val cache = cacheWith(System.currentTimeMillis() / 1000 - 1)

        assertNull(cache.currentFile)
        assertFalse(cache.fileExist("https://campaign/1.html"))
        assertEquals(0, context.getDir("voodoo_splash_asset", Context.MODE_PRIVATE).list()!!.size)
    }

    @Test
    fun aFailedDownloadRetriesWithBackOffAndLeavesTheCacheAlone() = runTest {
        val cache = cacheWith(later)
        val missing = server.url() + "/pages/9.html"

        // Index 9 is past every page the server holds, so each attempt gets a 404.
        DefaultAdManager().downloadAdWebView(missing, later)

        // runTest skips the back-off delays, so currentTime is their sum: 35,000 ms over four
        // attempts, with the earlier page still cached.
        assertEquals(35_000L, currentTime)
        assertEquals(4, server.received("/pages/9.html").size)
        assertEquals("<p>campaign</p>", cache.currentFile!!.readText())
    }

    @Test
    fun retryReturnsASuccessAtOnceAndAfterAnExceptionRunsOnceMore() = runTest {
        val manager = DefaultAdManager()
        assertEquals(CallResult.Success(1), manager.retry { CallResult.success(1) })
        assertEquals(0L, currentTime)

        var calls = 0
        // A block that always throws is run twice, and its last exception is rethrown rather than
        // wrapped in a result.
        val last = runCatching { manager.retry<CallResult<Int>> { calls++; throw IOException("down") } }
        assertTrue(last.exceptionOrNull() is IOException)
        assertEquals(2, calls)
    }

    @Test
    fun errorsComeBackAsResults() {
        val api = NetworkModuleImpl(context).run { RemoteApiServiceImpl(apiHttpClient, downloadHttpClient) }
        server.failCampaigns("NO_FILL", "no campaign")
        val wsError = api.requestAd(RequestAdParametersBuilder("app", "4.0.0b0", "EN")) as CallResult.Error
        assertTrue(wsError.exception is WsException)

        // The interceptor maps a bad status, and a refused connection, to a NetworkIOException.
        val notFound = api.downloadAdAsset(server.url() + "/pages/9.html") as CallResult.Error
        assertTrue(notFound.exception is NetworkIOException && notFound.exception.cause is HTTPException)
        // With the server stopped the connection is refused, so no HTTPException sits under the
        // NetworkIOException.
        server.stop()
        val refused = api.downloadAdAsset(server.url() + "/pages/1.html") as CallResult.Error
        assertTrue(refused.exception is NetworkIOException && refused.exception.cause !is HTTPException)
    }

    @Test
    fun anErrorStatusReleasesItsConnection() {
        val client = NetworkModuleImpl(context).downloadHttpClient
        server.answer("/down.html", 500, "<p>down</p>")
        assertTrue(RemoteApiServiceImpl(client, client).downloadAdAsset(server.url() + "/down.html") is CallResult.Error)
        // After the 500, the pool holds one idle connection; OkHttp returns a connection only once
        // its response body is closed.
        assertEquals(1, client.connectionPool().idleConnectionCount())
    }

    private fun cacheWith(expirationDate: Long) = CacheManager.getInstance().apply {
        // The body is stored directly under a made-up URL, with no request to the server.
        saveNewFile("https://campaign/1.html", ResponseBody.create(MediaType.parse("text/html"), "<p>campaign</p>"), expirationDate)
    }
}
