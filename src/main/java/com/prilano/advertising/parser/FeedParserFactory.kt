/*
 * Builds FeedParserV1 instances that decode with the given Parser and log through this factory's
 * AdLogger.
 */
package com.prilano.advertising.parser

import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.parser.implementation.FeedParserV1
import com.prilano.core.parser.Parser

class FeedParserFactory(private val logger: AdLogger) {
    fun createFeedParserV1(parser: Parser) = FeedParserV1(parser, logger)
}
