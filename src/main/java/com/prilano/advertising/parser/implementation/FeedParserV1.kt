/*
 * Decodes a JSON string into a FeedV1 with the injected Parser and logs the result at debug level.
 * When decoding throws ParserDecodeException, it logs the error and returns null.
 */
package com.prilano.advertising.parser.implementation

import com.prilano.advertising.AdvertisingManager
import com.prilano.advertising.feed.v1.implementation.FeedV1
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.parser.FeedParser
import com.prilano.core.parser.Parser
import com.prilano.core.parser.exception.ParserDecodeException

class FeedParserV1 constructor(private val parser: Parser, private val adLogger: AdLogger) :
    FeedParser {

    private val TAG = AdvertisingManager.TAG + " | FeedParserV1"

    override fun parse(jsonString: String): FeedV1? {
        var feed: FeedV1? = null
        try {
            feed = parser.decode(FeedV1.serializer(), jsonString)
            adLogger.d(TAG, "Ad Feed = $feed")
        } catch (e: ParserDecodeException) {
            // e.message may be null; the AdLogger then records it as null text.
            adLogger.e(TAG, e.message)
            e.printStackTrace()
        }
        return feed
    }
}
