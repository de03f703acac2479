package com.prilano.advertising.feed

import com.prilano.advertising.config.DeviceType
import com.prilano.advertising.feed.v1.Ad
import kotlinx.serialization.Serializable

/** An ad feed: its setting, the screens that place ads, and a size and an ad type per ad type name. */
interface Feed {
    val setting: Setting
    fun getScreen(screenName: String): Screen?
    fun getSize(type: String): AdSize?
    fun getAdType(type: String): String?
}

/** How often the feed is fetched again, and whether AdsWizz audio ads are off. */
@Serializable
data class Setting(val refreshInSeconds: Int = 300, val adswizzDisabled: Boolean = false)

/** A screen's ads: feed screens place them among the items, the others list them from 0. */
@Serializable
data class Screen(
    val feed: Boolean = false,
    val adZone: String? = null,
    val devices: Map<String, Placement> = mapOf()
) {
    fun getAdsFromDeviceType(deviceType: DeviceType): List<Ad>? = devices[deviceType.name.lowercase()]?.ads

    fun getAdStartAt(deviceType: DeviceType): Int? = devices[deviceType.name.lowercase()]?.startAt
}

/** The ads one device type gets on a screen, and the position of the first. */
@Serializable
data class Placement(val startAt: Int? = null, val ads: List<Ad> = listOf())
