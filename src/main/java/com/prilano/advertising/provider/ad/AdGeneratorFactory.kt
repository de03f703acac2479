/*
 * Builds AdV1Generator instances from one fixed feed, configuration, device type and logger, so
 * every generator made here shares those objects.
 */
package com.prilano.advertising.provider.ad

import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.config.DeviceType
import com.prilano.advertising.feed.Feed
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.ad.implementation.AdV1Generator

internal class AdGeneratorFactory(
    private val feed: Feed,
    private val configuration: AdvertisingConfiguration,
    private val deviceType: DeviceType,
    private val logger: AdLogger,
) {

    internal fun createAdGeneratorV1() =
        AdV1Generator(feed, configuration, deviceType, logger)
}
