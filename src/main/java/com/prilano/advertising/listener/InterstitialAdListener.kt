package com.prilano.advertising.listener

/** Hears what happens to an interstitial ad; it is shown as soon as it loads. */
interface InterstitialAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(reason: String)
    fun onAdOpened()
    fun onAdClosed()
}
