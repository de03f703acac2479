package com.prilano.advertising.feed.v1

/** The kinds of ad that a feed places; value is the name that the feed's ad-type table gives. */
enum class AdType(val value: String) {
    STANDARD("standard"),
    NATIVE_CONTENT("native_content"),
    NATIVE_INSTALL("native_install"),
    NATIVE_MULTI("native_multi"),
    INTERSTITIAL("interstitial"),
    VIDEO("video")
}
