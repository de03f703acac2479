package com.prilano.advertising.listener

/** Told whether AdvertisingManager.initialize left the manager initialised. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(isInitialized: Boolean)
}
