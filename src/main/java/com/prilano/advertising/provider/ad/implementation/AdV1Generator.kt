package com.prilano.advertising.provider.ad.implementation

import com.prilano.advertising.AdvertisingManager
import com.prilano.advertising.config.AdvertisingConfiguration
import com.prilano.advertising.config.DeviceType
import com.prilano.advertising.feed.Feed
import com.prilano.advertising.feed.v1.Ad
import com.prilano.advertising.logger.AdLogger
import com.prilano.advertising.provider.ad.AdGenerator
import java.util.Collections

internal class AdV1Generator constructor(
    private val feed: Feed,
    private val configuration: AdvertisingConfiguration,
    private val deviceType: DeviceType,
    private val logger: AdLogger,
) : AdGenerator {

    private val TAG = AdvertisingManager.TAG + " | AdV1Generator"

    override fun getAds(screenName: String): Map<Int, Ad> {

        // An unknown screen name yields an empty map, never null.
        val screen = feed.getScreen(screenName) ?: run {
            logger.d(TAG, "No screen available with screenName  =  $screenName, returned an empty map")
            return mapOf()
        }
        logger.i(
            TAG,
            "Screen Name = $screenName Screen Details = $screen"
        )

        val ads = screen.getAdsFromDeviceType(deviceType)
        logger.i(TAG, "Device Type = $deviceType, Ads = $ads")

        val adStartAt = screen.getAdStartAt(deviceType)
        logger.i(TAG, "Ad start position = $adStartAt")

        return reorderAds(
            feed,
            screen.feed,
            ads,
            adStartAt,
            configuration.maxAdsPerFeed,
            screen.adZone
        )
    }

    /**
     * Re arrange the ads according to the `startingPosition`, `frequency`, and capping.
     *
     * @param isFeed: Is the screen for a feed?
     * @param ads: Ads to display for the current screen and device
     * @param startingPosition: Position to start showing the ads
     * @param adZone: Advertisement zone for which we need ads
     * @return A map with the position as key and the final ad as the value; empty, if `ads` is null or empty or `startingPosition` is null or negative
     */
    private fun reorderAds(
        feed: Feed,
        isFeed: Boolean,
        ads: List<Ad>?,
        startingPosition: Int?,
        maxAdsPerFeed: Int,
        adZone: String?
    ): Map<Int, Ad> {

        val finalMap: MutableMap<Int, Ad> = mutableMapOf()
        if (ads.isNullOrEmpty() || startingPosition == null || startingPosition < 0) {
            logger.d(TAG, "No ads available, returning an empty map")
            return finalMap
        }

        val eligibleAds = mutableListOf<Ad>()

        // Each Ad is changed in place with adSize, adUnitId and adType. A null type or a missing
        // size or ad type throws NullPointerException.
        ads.forEach { ad ->

            // type shouldn't be null here
            ad.adSize = feed.getSize(ad.type!!)!!
            ad.adUnitId = adZone.orEmpty()
            ad.adType = feed.getAdType(ad.type)!!
            // Each call places the ads afresh: the caps count from 0.
            ad.capUsed = 0

            eligibleAds.add(ad)
        }

        var index = 0
        var position: Int = startingPosition
        if (isFeed) {
            // Runs at least once, even when maxAdsPerFeed is 0. Example: start 2, A(frequency 3,
            // cap 2), B(frequency 5, cap 1) gives {2: A, 5: B, 10: A}.
            do {
                val ad = eligibleAds[index % eligibleAds.size]
                ad.capUsed = ad.capUsed + 1

                finalMap[position] = ad

                // Removing without advancing index moves the next ad into the same slot. The
                // modulo wraps back to the start.
                if (ad.capUsed >= ad.cap) {
                    eligibleAds.remove(ad)
                } else {
                    index++
                }

                // The next position depends on the frequency of the ad just placed. A frequency of
                // 0 makes later ads overwrite the same key.
                position += ad.frequency

            } while (eligibleAds.isNotEmpty() && index < maxAdsPerFeed)
        } else {
            // Other screens ignore startingPosition, frequency and caps, and place the ads at
            // 0..n-1 in list order.
            for (i in 0 until eligibleAds.size) {
                finalMap[i] = eligibleAds[i]
            }
        }

        logger.d(TAG, "---- START : Displaying the rearranged list of ads ----")
        for (position in finalMap.keys) {
            logger.d(TAG, "Ad Position = $position,  Ad Type = ${finalMap[position]}")
        }
        logger.d(TAG, "---- END : Displaying the rearranged list of ads ----")

        return Collections.unmodifiableMap(finalMap)
    }
}
