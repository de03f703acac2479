package com.prilano.advertising.provider.ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.prilano.advertising.feed.v1.Ad
import com.prilano.advertising.listener.AdListener
import com.prilano.advertising.listener.InterstitialAdListener

/** Loads and shows ads from an ad network; called on the UI thread. */
interface AdProvider {
    /** The identifiers of the ads loaded most recently, oldest first. */
    fun getRecentAdIdentifiers(): List<String>

    /** A view that loads ad and shows it once loaded. */
    fun getStandardAdView(ad: Ad, adListener: AdListener?): View?

    /** Loads ad and shows it over activity once loaded. */
    fun showInterstitialAd(activity: Activity, ad: Ad, adListener: InterstitialAdListener?)

    /** Loads ad and puts its view in parent, in place of parent's views, once loaded. */
    fun showNativeAdView(ad: Ad, parent: ViewGroup, adListener: AdListener?)
}
