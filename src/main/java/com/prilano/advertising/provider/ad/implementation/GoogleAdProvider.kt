/*
 * Google Mobile Ads implementation of AdProvider. Standard ads come back as an AdView that loads
 * itself, interstitials are shown over the activity as soon as they load, and native ads are built
 * into a simple view that replaces parent's children. Every successful load passes its response id
 * to loaded, which keeps the most recent ten in a deque that getRecentAdIdentifiers copies out.
 * Google's callbacks reach the caller's AdListener through the inner GoogleAdListener, or, for
 * interstitials, through an anonymous listener that also calls show.
 */
package com.prilano.advertising.provider.ad.implementation

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.prilano.advertising.AdvertisingManager
import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.feed.v1.Ad
import com.prilano.advertising.listener.AdListener
import com.prilano.advertising.listener.InterstitialAdListener
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.ad.AdProvider

/** Loads the feed's ads from Google Mobile Ads, with the ad's zone as the ad unit id. */
internal class GoogleAdProvider(
    private val context: Context,
    private val configuration: AdvertisingConfiguration,
    private val logger: AdLogger
) : AdProvider {

    private val TAG = AdvertisingManager.TAG + " | GoogleAdProvider"

    /**
     * Bounded first-in-first-out list of response ids, shared by all three ad kinds; loaded
     * appends to it and trims it to MAX_RECENT_AD_IDENTIFIERS.
     */
    private val recentAdIdentifiers = ArrayDeque<String>()

    /**
     * Returns a copy, so the caller's list does not change as later loads arrive.
     */
    override fun getRecentAdIdentifiers(): List<String> = recentAdIdentifiers.toList()

    override fun getStandardAdView(ad: Ad, adListener: AdListener?): View? = AdView(context).apply {
        adSize = AdSize(ad.adSize.width, ad.adSize.height)
        adUnitId = ad.adUnitId
        // The lambda reads the AdView's own responseInfo at load time and records it before the
        // caller hears onAdLoaded.
        this.adListener = GoogleAdListener(ad, adListener) { loaded(responseInfo?.responseId) }
        loadAd(AdRequest.Builder().build())
    }

    override fun showInterstitialAd(activity: Activity, ad: Ad, adListener: InterstitialAdListener?) {
        val interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = ad.adUnitId
        interstitialAd.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                // The id is recorded before the listener is told and before show, so it is already
                // in the recent list when the ad appears.
                loaded(interstitialAd.responseInfo?.responseId)
                adListener?.onAdLoaded()
                interstitialAd.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                logger.w(TAG, "Interstitial ad ${ad.adUnitId} failed to load, error code $errorCode")
                adListener?.onAdFailedToLoad("Error code $errorCode")
            }

            override fun onAdOpened() { adListener?.onAdOpened() }

            override fun onAdClosed() { adListener?.onAdClosed() }
        }
        // Nothing is returned; the caller learns of the outcome only through adListener.
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun showNativeAdView(ad: Ad, parent: ViewGroup, adListener: AdListener?) {
        AdLoader.Builder(parent.context, ad.adUnitId)
            .forUnifiedNativeAd { nativeAd ->
                loaded(nativeAd.responseInfo?.responseId)
                // Clearing first makes the native ad replace whatever parent held, such as a
                // placeholder or an earlier ad, instead of sitting beside it.
                parent.removeAllViews()
                parent.addView(nativeAdView(parent.context, nativeAd))
                logger.d(TAG, "Native ad ${ad.adUnitId} loaded")
                adListener?.onAdLoaded()
            }
            // The native ad's load is reported above, by forUnifiedNativeAd.
            .withAdListener(GoogleAdListener(ad, adListener, null))
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /** Headline, body, star rating and call to action, registered with the native ad. */
    private fun nativeAdView(context: Context, nativeAd: UnifiedNativeAd) = UnifiedNativeAdView(context).apply {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headlineView = TextView(context).apply { text = nativeAd.headline }
        bodyView = TextView(context).apply { text = nativeAd.body }
        // A null star rating shows as 0 stars.
        starRatingView = RatingBar(context).apply { rating = nativeAd.starRating?.toFloat() ?: 0f }
        callToActionView = Button(context).apply { text = nativeAd.callToAction }
        listOf(headlineView, bodyView, starRatingView, callToActionView).forEach { content.addView(it) }
        addView(content)
        // setNativeAd comes last, after the asset views are assigned, so those views are the ones
        // tied to the ad.
        setNativeAd(nativeAd)
    }

    private fun loaded(identifier: String?) {
        // A load without a response id leaves the list unchanged.
        identifier ?: return
        recentAdIdentifiers.addLast(identifier)
        // Example: the eleventh id makes the size 11, which is above 10, so the oldest is dropped
        // and ten remain.
        if (recentAdIdentifiers.size > MAX_RECENT_AD_IDENTIFIERS) recentAdIdentifiers.removeFirst()
    }

    /**
     * Passes Google's callbacks on to adListener; onLoaded runs first when the ad loads, and a null
     * onLoaded leaves the load unreported.
     */
    private inner class GoogleAdListener(
        private val ad: Ad,
        private val adListener: AdListener?,
        private val onLoaded: (() -> Unit)?
    ) : com.google.android.gms.ads.AdListener() {
        /**
         * On the native path this return keeps adListener.onAdLoaded from being called a second
         * time after forUnifiedNativeAd has already called it.
         */
        override fun onAdLoaded() {
            (onLoaded ?: return)()
            logger.d(TAG, "Ad ${ad.adUnitId} loaded")
            adListener?.onAdLoaded()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            logger.w(TAG, "Ad ${ad.adUnitId} failed to load, error code $errorCode")
            adListener?.onAdFailedToLoad("Error code $errorCode")
        }

        override fun onAdOpened() { adListener?.onAdOpened() }

        override fun onAdClosed() { adListener?.onAdClosed() }

        override fun onAdClicked() { adListener?.onAdClicked() }

        override fun onAdImpression() { adListener?.onAdImpression() }
    }

    private companion object {
        const val MAX_RECENT_AD_IDENTIFIERS = 10
    }
}
