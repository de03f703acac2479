package com.prilano.advertising

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import com.prilano.advertising.config.AdConfigurationMode
import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.config.DeviceType
import com.prilano.advertising.config.Environment
import com.prilano.advertising.config.LoggingLevel
import com.prilano.advertising.feed.Feed
import com.prilano.advertising.feed.v1.Ad
import com.prilano.advertising.listener.AdListener
import com.prilano.advertising.listener.InterstitialAdListener
import com.prilano.advertising.listener.OnInitializationCompleteListener
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.ad.AdGenerator
import com.prilano.advertising.provider.ad.AdGeneratorFactory
import com.prilano.advertising.provider.ad.AdProvider
import com.prilano.advertising.provider.ad.AdProviderFactory
import com.prilano.advertising.provider.dai.DynamicAudioAdProvider
import com.prilano.advertising.provider.dai.DynamicAudioAdProviderFactory
import com.prilano.advertising.provider.feed.FeedProvider
import com.prilano.advertising.provider.feed.implementation.FeedV1Provider
import com.prilano.core.http.HttpClient
import com.prilano.core.http.HttpClientFactory
import com.prilano.core.logging.LoggerFactory
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manager facilitating requesting or fetching advertisements.
 */
object AdvertisingManager {
    val TAG = this::class.java.simpleName

    private var adGenerator: AdGenerator? = null

    private var storedFeed: Feed? = null
    private var lastRefreshedTime: Long = 0

    private lateinit var httpClient: HttpClient
    private lateinit var adProvider: AdProvider
    private val isInitialised = AtomicBoolean(false)

    private lateinit var adLogger: AdLogger

    /**
     * Application or package name to fetch ads.
     */
    lateinit var packageName: String
        private set

    internal var configuration: AdvertisingConfiguration? = null
        private set
    internal lateinit var deviceType: DeviceType
        private set
    private lateinit var dynamicAudioAdProviderFactory: DynamicAudioAdProviderFactory
    /**
     * Reading this before a successful initialize throws, because the factory is a lateinit set
     * there.
     */
    val dynamicAudioAdProvider: DynamicAudioAdProvider by lazy {
        this.dynamicAudioAdProviderFactory.createDynamicAudioAdProvider()
    }

    private lateinit var feedProvider: FeedProvider

    // Caching for version and dependency versions
    val dependencyVersions: Map<String, String> by lazy {
        loadDependencyVersions()
    }
    val version: Pair<String, String> by lazy {
        loadVersion()
    }

    val feedUrl: String get() = Environment.getFeedUrl(packageName)

    val environment: Environment.BaseEndPoint get() = Environment.baseEndPoint

    /**
     * Hidden in demo mode and whenever initialisation has not succeeded, even if a feed is stored.
     */
    val feed: Feed? get() = if (isDemoMode() || !isInitialised.get()) {
        null
    } else {
        storedFeed
    }

    val advertisingIdList: List<String> get() = if (isDemoMode()) emptyList() else adProvider.getRecentAdIdentifiers()

    val isAdswizzEnabled: Boolean get() = if (isDemoMode() && !isInitialised.get() && storedFeed == null) {
        false
    } else {
        // False when there is no stored feed or it has no settings.
        storedFeed?.setting?.let {
            !it.adswizzDisabled
        } ?: false
    }

    val log: String? get() = if (isInitialised.get()) {
        adLogger.log
    } else {
        null
    }

    private fun isDemoMode(): Boolean {
        return configuration?.adConfigurationMode?.equals(AdConfigurationMode.DEMO) == true
    }

    internal suspend fun fetchFeed(): Feed? {
        val feed = feedProvider.fetchFeed()

        if (feed != null) {
            // Only a successful fetch moves the timestamp, so after a failure the next getAds
            // fetches again.
            lastRefreshedTime = System.currentTimeMillis()
        }

        return feed
    }

    fun startLog() {
        if (isInitialised.get()) adLogger.startLog()
    }

    fun stopLog() {
        if (isInitialised.get()) adLogger.stopLog()
    }

    fun clearLog() {
        if (isInitialised.get()) adLogger.clearLog()
    }

    /**
     * The method initialises the advertising component and internal structures.
     * Parameters `application`, `packageName` and `deviceType` are mandatory
     * parameters for initialising the Advertising Manager.
     *
     * `environment` is an optional parameter, set to PRODUCTION if not set during the initialisation.
     *
     * `configuration` is an optional parameter, set to AdvertisingConfiguration with default values
     * if not set during initialisation.
     *
     * @param application Application instance
     * @param environment Environment to initialise
     * @param packageName Application or package name to fetch ads.
     * @param deviceType device type
     * @param configuration configuration to apply
     * @param listener (optional) notified with the initialisation result
     */
    @JvmOverloads
    suspend fun initialize(
        application: Application?,
        packageName: String,
        deviceType: DeviceType,
        environment: Environment.BaseEndPoint = Environment.BaseEndPoint.PRODUCTION,
        configuration: AdvertisingConfiguration? = null,
        listener: OnInitializationCompleteListener? = null
    ) {
        // This runs on every call, even when already initialised, so the configuration and demo
        // mode can change on a repeat call.
        this.configuration = configuration ?: AdvertisingConfiguration.Builder().build()

        // Demo mode returns before the flag is touched, so the listener gets whatever the flag
        // already holds.
        if (isDemoMode()) {
            listener?.onInitializationComplete(isInitialised.get())
            return
        }

        var logger = LoggerFactory.createDefaultLogger()
        // LoggingLevel.NONE swaps in an empty logger. AdLogger still receives the level.
        if (this.configuration!!.loggingLevel == LoggingLevel.NONE) {
            logger = LoggerFactory.createEmptyLogger()
        }

        adLogger = AdLogger(this.configuration!!.loggingLevel, logger)

        // getAndSet claims initialisation before any check runs, so a second call only logs a
        // warning. Each failed step below sets the flag back to false so a later call can try
        // again.
        if (this.isInitialised.getAndSet(true)) {
            adLogger.w(TAG, "AdvertisingManager was already initialised")
        } else {
            this.packageName = packageName
            // The message lambda runs only when the check fails. It resets the flag and logs
            // before require throws IllegalArgumentException.
            require(application != null) {
                isInitialised.set(false)
                adLogger.w(TAG, "Application instance cannot be empty")
            }
            require(this.packageName.isNotEmpty()) {
                isInitialised.set(false)
                adLogger.w(TAG, "Package name cannot be empty")
            }
            Environment.baseEndPoint = environment
            this.deviceType = deviceType
            this.configuration!!.run {
                this@AdvertisingManager.adProvider = AdProviderFactory(adLogger, this)
                    .createGoogleAdProvider(application.applicationContext)
            }
            this.dynamicAudioAdProviderFactory = DynamicAudioAdProviderFactory(application)

            this.httpClient = HttpClientFactory.createHttpClient(
                HttpClient.Options.Builder().build(),
                adLogger
            )
            this.feedProvider = FeedV1Provider(this.packageName, this.httpClient, adLogger)
            this.storedFeed = fetchFeed()

            // A null feed resets the flag. The providers and logger stay assigned, and the
            // listener then receives false.
            this.storedFeed?.run {
                adLogger.i(TAG, "AdvertisingManager is initialised")
                adGenerator = AdGeneratorFactory(this, this@AdvertisingManager.configuration!!, this@AdvertisingManager.deviceType, adLogger)
                    .createAdGeneratorV1()
            } ?: this@AdvertisingManager.isInitialised.set(false)
        }

        listener?.onInitializationComplete(isInitialised.get())
    }

    /**
     * Returns ads to display for the specified screen name.
     *
     * @param screenName screen name
     * @return Map of ads
     */
    suspend fun getAds(screenName: String): Map<Int, Ad>? {
        if (isDemoMode()) {
            return null
        }

        // Throws IllegalArgumentException when no feed was stored, such as when initialisation
        // never completed.
        require(this.storedFeed != null) {
            adLogger.w(
                TAG,
                "AdvertisingManager was not initialized!! Call `AdvertisingManager.initialize()`"
            )
        }

        require(screenName.isNotEmpty()) {
            adLogger.w(TAG, "Screen name cannot be empty")
        }

        if (!shouldRefreshFeed()) {
            return adGenerator?.getAds(screenName)
        }

        val feed = fetchFeed()

        // A failed fetch keeps the previous feed rather than clearing it.
        if (feed != null) {
            storedFeed = feed
            adGenerator = AdGeneratorFactory(feed, configuration!!, deviceType, adLogger).createAdGeneratorV1()
        }

        return adGenerator?.getAds(screenName)
    }

    suspend fun getAd(screenName: String): Ad? {
        val ads = getAds(screenName)
        // Returns the ad keyed 0, or null when the map has no such key or getAds returned null.
        return ads?.get(0)
    }

    /**
     * Returns standard ad view to be displayed.
     *
     * @param ad ad to be displayed
     * @return standard ad view
     */
    @JvmOverloads
    fun getStandardAdView(ad: Ad, adListener: AdListener? = null): View? {
        if (isDemoMode()) {
            return null
        }

        return adProvider.getStandardAdView(ad, adListener)
    }

    /**
     * Shows interstitial ad.
     *
     * @param activity activity
     * @param ad ad to be displayed
     * @param adListener (optional) standard ad listener
     */
    @JvmOverloads
    fun showInterstitialAd(activity: Activity, ad: Ad, adListener: InterstitialAdListener? = null) {
        // A finishing or destroyed activity is skipped, so no interstitial is shown over a closing
        // screen.
        if (isDemoMode() || activity.isFinishing || activity.isDestroyed) {
            return
        }

        adProvider.showInterstitialAd(activity, ad, adListener)
    }

    /**
     * Initialises native ad view.
     *
     * @param ad ad to be displayed
     * @param parent native ad root view
     * @param adListener (optional) standard ad listener
     */
    @JvmOverloads
    fun showNativeAdView(ad: Ad, parent: ViewGroup, adListener: AdListener? = null) {
        if (isDemoMode()) {
            return
        }

        adProvider.showNativeAdView(ad, parent, adListener)
    }

    /**
     * Signals whether to refresh the feed or not.
     *
     * @return true if need to refresh the feed else returns false
     */
    private fun shouldRefreshFeed(): Boolean {
        val now = System.currentTimeMillis()
        // A refresh is due once the elapsed time reaches refreshInSeconds. For example, 300
        // seconds gives 300000 ms, so 200000 ms elapsed returns false and 300000 ms returns true.
        return storedFeed?.run {
            (now - lastRefreshedTime) < (setting.refreshInSeconds * 1000L)
        }?.not() ?: run {
            lastRefreshedTime = now
            true
        }
    }
}
