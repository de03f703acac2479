package com.prilano.advertising.parser

import com.prilano.advertising.feed.Feed

interface FeedParser {
    /** Returns the feed in jsonString, or null when it cannot be decoded. */
    fun parse(jsonString: String): Feed?
}
