package com.prilano.advertising.provider.ad

import com.prilano.advertising.feed.v1.Ad

interface AdGenerator {
    /** The ads placed on screenName, keyed by position. */
    fun getAds(screenName: String): Map<Int, Ad>
}
