/*
 * Creates a new DefaultHttpClient from the given options and logger on each call.
 */
package com.prilano.core.http

import com.prilano.core.http.implementation.DefaultHttpClient
import com.prilano.core.logging.Logger

object HttpClientFactory {
    fun createHttpClient(options: HttpClient.Options, logger: Logger): HttpClient =
        DefaultHttpClient(options, logger)
}
