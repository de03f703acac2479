/*
 * Builds GoogleAdProvider instances from the stored configuration and logger, taking the Android
 * Context on each call instead of keeping it.
 */
package com.prilano.advertising.provider.ad

import android.content.Context
import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.ad.implementation.GoogleAdProvider

class AdProviderFactory constructor(
    private val logger: AdLogger,
    private var configuration: AdvertisingConfiguration
) {

    internal fun createGoogleAdProvider(context: Context) =
        GoogleAdProvider(context, configuration, logger)
}
