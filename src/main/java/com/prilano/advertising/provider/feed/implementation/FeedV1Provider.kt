/*
 * Fetches the remote feed for the package name and parses the response body into a FeedV1 using
 * the v1 parser from FeedParserFactory. A GET request to the environment's feed URL is built,
 * executed through the injected HttpClient, and logged with its code, message and body. The
 * request and the parsing both run inside one withContext block. An HttpResponseException is
 * logged and turns into a null result.
 */
package com.prilano.advertising.provider.feed.implementation

import com.prilano.advertising.AdvertisingManager
import com.prilano.advertising.config.Environment
import com.prilano.advertising.feed.Feed
import com.prilano.advertising.feed.v1.implementation.FeedV1
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.parser.FeedParserFactory
import com.prilano.advertising.provider.feed.FeedProvider
import com.prilano.core.http.HttpClient
import com.prilano.core.http.HttpRequest
import com.prilano.core.http.exception.HttpResponseException
import com.prilano.core.parser.ParserFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FeedProvider which creates a [FeedV1] from the data at the Remote End Point [Environment.getFeedUrl]
 */
class FeedV1Provider(
    private val packageName: String,
    private val httpClient: HttpClient,
    private val logger: AdLogger
) : FeedProvider {

    /**
     * The String Constant TAG.
     */
    private val TAG = AdvertisingManager.TAG + " | FeedProvider"


    /**
     * Fetches feed from the [Environment.getFeedUrl] and converts it into [FeedV1] object.
     *
     * @return The [FeedV1] object, or null if the request failed.
     */
    override suspend fun fetchFeed(): Feed? {
        // Stays null when the block throws the caught HttpResponseException.
        var feed: FeedV1? = null

        try {
          // Runs the request and the parsing on Dispatchers.IO, and the caller resumes on its own
          // dispatcher.
          feed =  withContext(Dispatchers.IO) {
                val httpRequest = HttpRequest.Builder()
                    .url(Environment.getFeedUrl(packageName))
                    .get()
                    .build()

                val httpResponse = httpClient.execute(httpRequest)
                logger.d(TAG, "Response Code = ${httpResponse.code} Response Message = ${httpResponse.message}")
                logger.d(TAG, "Response body = ${httpResponse.body}")
                val parser =
                    FeedParserFactory(logger).createFeedParserV1(ParserFactory.getJsonParser())

                // The labelled return hands the parsed result out of the withContext block, not
                // out of fetchFeed.
                return@withContext parser.parse(httpResponse.body)
            }
        } catch (exception: HttpResponseException) {
            // Only HttpResponseException is caught, so any other exception escapes fetchFeed.
            logger.e(TAG, exception.message)
            exception.printStackTrace()
        }
        return feed
    }


}
