package com.prilano.advertising.listener

/** Hears what happens to a standard or native ad. */
interface AdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(reason: String)
    fun onAdOpened()
    fun onAdClosed()
    fun onAdClicked()
    fun onAdImpression()
}
