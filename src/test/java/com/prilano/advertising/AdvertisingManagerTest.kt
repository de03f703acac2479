/*
 * Tests AdvertisingManager by pointing its staging endpoint at a local HTTP server that records
 * each request path and answers with whatever the feed field holds at that moment. Every test goes
 * through initialize, which sets the feed, starts the manager and reports the listener's answer,
 * and reads placements back through ads and placed. A small hand-written rules feed fixes the
 * expected positions exactly, while the stub settings file checks parsing of a full feed, demo
 * mode, failing ad loads and log capture.
 */
package com.prilano.advertising

import android.app.Activity
import android.util.Log
import android.widget.LinearLayout
import com.google.android.gms.ads.AdView
import com.prilano.advertising.config.AdConfigurationMode
import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.config.DeviceType
import com.prilano.advertising.config.Environment
import com.prilano.advertising.config.LoggingLevel
import com.prilano.advertising.feed.v1.Ad
import com.prilano.advertising.listener.AdListener
import com.prilano.advertising.listener.InterstitialAdListener
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.dai.DynamicAudioAdProviderFactory
import com.prilano.core.logging.LoggerFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** AdvertisingManager against a local server that serves the ad feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the manager alone, without the app's own start
class AdvertisingManagerTest {
    /**
     * Created afresh for each test by startServer and stopped by stopServer, so no answers or
     * recorded paths carry over between tests.
     */
    private lateinit var server: HttpServer
    /**
     * Appended to on the server's handler thread and read on the test thread, hence a list that is
     * safe to share between them.
     */
    private val requests = CopyOnWriteArrayList<String>()

    /** The feed the server answers with; null answers 404. */
    @Volatile
    private var feed: String? = null

    /**
     * A relative path, resolved against the working directory of the test run; the file holds the
     * feed that the first, fifth, sixth and last tests serve.
     */
    private val servedFeed = File("../stubs/data/api/v1/app_settings/com.prilano.radio.library").readText()

    // a(frequency 3, cap 2) and b(frequency 5, cap 1) from position 2 on phones, c on tablets.
    private fun rulesFeed(refreshInSeconds: Int = 300) = """{"setting": {"refreshInSeconds": $refreshInSeconds},
        "sizes": {"a": {"width": 320, "height": 50}, "b": {"width": 300, "height": 250}, "c": {}},
        "adTypes": {"a": "standard", "b": "native_content", "c": "standard"},
        "screens": {"s": {"feed": true, "adZone": "/1/s", "devices": {
            "phone": {"startAt": 2, "ads": [{"type": "a", "frequency": 3, "cap": 2}, {"type": "b", "frequency": 5, "cap": 1}]},
            "tablet": {"startAt": 0, "ads": [{"type": "c", "frequency": 1, "cap": 1}]}}},
          "list": {"adZone": "/1/list", "devices": {"phone": {"startAt": 0, "ads": [{"type": "b"}, {"type": "a"}]}}}}}"""

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, read back from server.address when the endpoint
        // URL is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path is recorded before answering, so failed 404 fetches count in requests too.
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = (feed ?: "not found").toByteArray()
            // The feed is read on every request, so changing it mid-test changes the next fetch,
            // as the refresh test relies on.
            exchange.sendResponseHeaders(if (feed == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The %s is filled with the package name passed to initialize, giving the single path
        // "/api/v1/app_settings/com.prilano.radio.library" that the first test expects.
        Environment.BaseEndPoint.STAGING.url = "http://127.0.0.1:${server.address.port}/api/v1/app_settings/%s"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Initialises the manager with feedJson served, afresh unless told otherwise (it is a
     * singleton); returns what the listener heard.
     */
    private fun initialize(
        feedJson: String?,
        deviceType: DeviceType = DeviceType.PHONE,
        configuration: AdvertisingConfiguration? = null,
        fresh: Boolean = true
    ): Boolean? {
        // Left true, a second initialize makes no new request, which is what demoModeServesNoAds
        // checks with fresh = false.
        if (fresh) (AdvertisingManager::class.java.getDeclaredField("isInitialised")
            .apply { isAccessible = true }.get(AdvertisingManager) as AtomicBoolean).set(false)
        // Set before the call because the server reads it when the manager's request arrives.
        feed = feedJson
        var heard: Boolean? = null
        runBlocking {
            AdvertisingManager.initialize(
                RuntimeEnvironment.getApplication(), "com.prilano.radio.library", deviceType,
                Environment.BaseEndPoint.STAGING, configuration
            ) { heard = it }
        }
        // Still null when the listener was never called during initialize.
        return heard
    }

    private fun ads(screen: String) = runBlocking { AdvertisingManager.getAds(screen) }

    /**
     * The !! fails the test where getAds returns null, as it does in demo mode.
     */
    private fun placed(screen: String) = ads(screen)!!.mapValues { it.value.type }

    @Test
    fun initializeFetchesAndParsesTheServedFeed() {
        assertEquals(true, initialize(servedFeed))
        assertEquals(listOf("/api/v1/app_settings/com.prilano.radio.library"), requests)
        assertEquals(300, AdvertisingManager.feed!!.setting.refreshInSeconds)
        assertTrue(AdvertisingManager.isAdswizzEnabled)
        val preroll = ads("videopreroll")!![0]!!
        assertEquals("video", preroll.adType)
        assertEquals("/1234567/radio/preroll", preroll.adUnitId)
        assertEquals(640, preroll.adSize.width)
        for (screen in listOf("news", "contests", "player")) assertTrue(screen, ads(screen)!!.isNotEmpty())
    }

    @Test
    fun failedFetchTellsTheListenerAndLeavesNoAds() {
        // A null feed makes the server answer 404, and the listener hears false.
        assertEquals(false, initialize(null))
        try {
            ads("s")
            fail("ads without a feed")
        } catch (e: IllegalArgumentException) {
        }
        // A feed whose screens field is not an object fails as well.
        assertEquals(false, initialize("{\"screens\": 5}"))
    }

    @Test
    fun adsArePlacedByStartFrequencyCapAndMaximum() {
        initialize(rulesFeed())
        // With startAt 2, the expected slots are 2 and 10 for a, which reaches its cap of 2 there,
        // and 5 for b, which reaches its cap of 1.
        repeat(2) { assertEquals(mapOf(2 to "a", 5 to "b", 10 to "a"), placed("s")) } // each call places afresh
        // The list ads carry no frequency or cap; they take positions 0 and 1 in the order the
        // feed gives them.
        assertEquals(mapOf(0 to "b", 1 to "a"), placed("list"))
        assertEquals("b", runBlocking { AdvertisingManager.getAd("list") }!!.type)
        assertEquals(emptyMap<Int, String>(), placed("unknown"))
        // A maximum of one ad per feed keeps only the first placement, at position 2.
        initialize(rulesFeed(), configuration = AdvertisingConfiguration.Builder().setMaxAdsPerFeed(1).build())
        assertEquals(mapOf(2 to "a"), placed("s"))
        initialize(rulesFeed(), DeviceType.TABLET)
        assertEquals(mapOf(0 to "c"), placed("s"))
        // The list screen has no tablet entry, so it places nothing rather than falling back to
        // the phone rules.
        assertEquals(emptyMap<Int, String>(), placed("list"))
    }

    @Test
    fun feedIsFetchedAgainOnceItsRefreshTimeHasPassed() {
        initialize(rulesFeed(refreshInSeconds = 1))
        ads("s")
        assertEquals(1, requests.size)
        // Moving startAt from 2 to 4 should shift every slot by 2 once the feed is fetched again.
        feed = rulesFeed(refreshInSeconds = 1).replace("\"startAt\": 2", "\"startAt\": 4")
        // Waits past the one-second refresh time, so the next getAds fetches rather than reusing
        // the cached feed.
        Thread.sleep(1100)
        assertEquals(mapOf(4 to "a", 7 to "b", 12 to "a"), placed("s")) // the ads follow the new feed
        // The second fetch comes from getAds, since initialize was not called again.
        assertEquals(2, requests.size)
    }

    @Test
    fun demoModeServesNoAds() {
        initialize(servedFeed)
        val news = ads("news")!!.values.first()
        val demo = AdvertisingConfiguration.Builder().setAdConfigurationMode(AdConfigurationMode.DEMO).build()
        // Not fresh, so demo mode is applied without a new fetch; the listener still hears true.
        assertEquals(true, initialize(servedFeed, configuration = demo, fresh = false))
        assertEquals(1, requests.size)
        assertNull(ads("news"))
        assertNull(AdvertisingManager.getStandardAdView(news))
        assertNull(AdvertisingManager.feed)
        // A start in demo mode makes no ad provider; the list of recent ads is empty then.
        AdvertisingManager::class.java.getDeclaredField("adProvider").apply { isAccessible = true }.set(null, null)
        assertTrue(AdvertisingManager.advertisingIdList.isEmpty())
    }

    @Test
    fun adViewsHearThatNoAdServerAnswers() {
        initialize(servedFeed)
        val news = ads("news")!!
        // The first contests ad whose adType is an interstitial type.
        val interstitial = ads("contests")!!.values.first { it.isInterstitialAd(it.adType) }
        val failures = CopyOnWriteArrayList<String>()
        fun listener(name: String) = object : AdListener {
            override fun onAdLoaded() = fail("$name loaded")
            override fun onAdFailedToLoad(reason: String) { failures += name }
            override fun onAdOpened() {}
            override fun onAdClosed() {}
            override fun onAdClicked() {}
            override fun onAdImpression() {}
        }
        // Positions 2 and 6 are where the served feed puts a standard and a native news ad.
        val standard = AdvertisingManager.getStandardAdView(news[2]!!, listener("standard"))
        assertTrue(standard is AdView)
        val parent = LinearLayout(RuntimeEnvironment.getApplication())
        AdvertisingManager.showNativeAdView(news[6]!!, parent, listener("native"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdvertisingManager.showInterstitialAd(activity, interstitial, object : InterstitialAdListener {
            override fun onAdLoaded() = fail("interstitial loaded")
            override fun onAdFailedToLoad(reason: String) { failures += "interstitial" }
            override fun onAdOpened() {}
            override fun onAdClosed() {}
        })
        // The SDK gives up on its timeouts, which run on the main looper's clock.
        for (i in 0 until 100) {
            if (failures.size == 3) break
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            Thread.sleep(100)
        }
        assertEquals(setOf("standard", "native", "interstitial"), failures.toSet())
        // A native ad that failed to load adds nothing to the parent it was given.
        assertEquals(0, parent.childCount)
        assertTrue(AdvertisingManager.advertisingIdList.isEmpty())
    }

    @Test
    fun decoratesTheAudioStreamUrlWithTheAdswizzIds() {
        // Built straight from its factory, not through AdvertisingManager, so no feed is needed.
        val provider = DynamicAudioAdProviderFactory(RuntimeEnvironment.getApplication()).createDynamicAudioAdProvider()
        // The ids are appended with "&" because the stream URL already carries a query.
        assertEquals(
            "https://stream.example/live.mp3?sid=4&aw_0_1st.playerid=${BuildConfig.ADSWIZZ_PLAYER_ID}" +
                "&aw_0_1st.listenerid=${BuildConfig.ADSWIZZ_INSTALLATION_ID}",
            provider.decorateAudioStreamUrl("https://stream.example/live.mp3?sid=4")
        )
    }

    @Test
    fun loggingPassesTheConfiguredLevelsAndCapturesTheLog() {
        // At WARNING level the debug line is dropped, and a null message is logged as "null".
        val logger = AdLogger(LoggingLevel.WARNING, LoggerFactory.createDefaultLogger())
        logger.startLog()
        logger.d("T", "debug")
        logger.w("T", "warning")
        logger.e("T", null)
        logger.stopLog()
        // After stopLog the line still reaches logcat but is not added to the captured log, as the
        // two assertions below show.
        logger.e("T", "after stop")
        assertEquals(listOf(Log.WARN to "warning", Log.ERROR to "null", Log.ERROR to "after stop"),
            ShadowLog.getLogsForTag("T").map { it.type to it.msg })
        assertEquals(" W/T: warning\n E/T: null\n", logger.log)
        // At NONE level, or through the empty logger, nothing reaches logcat at all.
        AdLogger(LoggingLevel.NONE, LoggerFactory.createDefaultLogger()).e("N", "none")
        AdLogger(LoggingLevel.VERBOSE, LoggerFactory.createEmptyLogger()).e("N", "empty")
        assertTrue(ShadowLog.getLogsForTag("N").isEmpty())

        initialize(servedFeed)
        AdvertisingManager.startLog()
        ads("news")
        assertTrue(AdvertisingManager.log!!, AdvertisingManager.log!!.contains("I/AdvertisingManager | AdV1Generator: Screen Name = news"))
        // The manager's log shows info lines but no debug lines.
        assertFalse(AdvertisingManager.log!!.contains(" D/"))
    }
}
