package com.prilano.advertising.feed.v1.implementation

import com.prilano.advertising.feed.AdSize
import com.prilano.advertising.feed.Feed
import com.prilano.advertising.feed.Screen
import com.prilano.advertising.feed.Setting
import kotlinx.serialization.Serializable

/**
 * The ad feed's JSON: {"setting": {...}, "sizes": {name: {"width", "height"}},
 * "adTypes": {name: "standard" | "native_content" | ...}, "screens": {name: {"feed", "adZone",
 * "devices": {"phone" | "tablet": {"startAt", "ads": [{"type": name, "frequency", "cap"}]}}}}}.
 */
@Serializable
data class FeedV1(
    override val setting: Setting = Setting(),
    val sizes: Map<String, AdSize> = mapOf(),
    val adTypes: Map<String, String> = mapOf(),
    val screens: Map<String, Screen> = mapOf()
) : Feed {
    override fun getScreen(screenName: String) = screens[screenName]

    override fun getSize(type: String) = sizes[type]

    override fun getAdType(type: String) = adTypes[type]
}
