package com.prilano.advertising.provider.feed

import com.prilano.advertising.feed.Feed

interface FeedProvider {
    /** Fetches the ad feed; null when it could not be had. */
    suspend fun fetchFeed(): Feed?
}
