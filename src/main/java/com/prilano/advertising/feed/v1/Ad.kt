/*
 * Describes one feed ad. Serialized fields come from JSON, while the transient fields are set
 * later, and reading a lateinit one before it is set throws.
 */
package com.prilano.advertising.feed.v1

import com.prilano.advertising.feed.AdSize
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Ad constructor(
    val type: String? = null,
    val clickable: Boolean? = false,
    var cap: Int = 100,
    val frequency: Int = 0) {
    /**
     * A cap of 0 counts as unset and becomes 100, the same as the default.
     */
    init {
        if (cap == 0){
            cap = 100
        }
    }
    @Transient
    lateinit var adSize: AdSize
    @Transient
    lateinit var adUnitId: String
    @Transient
    lateinit var adType: String
    @Transient
    var capUsed: Int = 0


    /**
     * These helpers test their argument against AdType values, not the adType property.
     */
    fun isStandardAd(adType: String) = adType.equals(AdType.STANDARD.value)
    fun isNativeAd(adType: String) = adType.equals(AdType.NATIVE_CONTENT.value) ||
            adType.equals(AdType.NATIVE_INSTALL.value) ||
            adType.equals(AdType.NATIVE_MULTI.value)
    fun isNativeInstallAd(adType: String) = adType.equals(AdType.NATIVE_INSTALL.value)

    fun isNativeContentAd(adType: String) = adType.equals(AdType.NATIVE_CONTENT.value)

    fun isInterstitialAd(adType: String) = adType.equals(AdType.INTERSTITIAL.value)

    fun isVideoAd(adType: String) = adType.equals(AdType.VIDEO.value)
}
