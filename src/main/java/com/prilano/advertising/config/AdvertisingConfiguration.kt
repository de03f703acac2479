/*
 * Holds the ad logging level, configuration mode and per-feed ad limit. Instances come only from
 * Builder, whose build() hands its fields to the private secondary constructor.
 */
package com.prilano.advertising.config

/**
 * Configuration Class to provide Logging options
 */
data class AdvertisingConfiguration private constructor(
    var loggingLevel: LoggingLevel,
    var adConfigurationMode: AdConfigurationMode,
){
    /**
     * Because it is declared in the body, the generated equals, hashCode and toString ignore it.
     */
    var maxAdsPerFeed: Int = 10

    private constructor(builder: Builder) : this(builder.loggingLevel, builder.adConfigurationMode) {
        maxAdsPerFeed = builder.maxAdsPerFeed
    }

    /**
     * Defaults are INFO, NORMAL and 10, and each setter returns the builder for chaining.
     */
    open class Builder {
        internal var loggingLevel = LoggingLevel.INFO
        internal var adConfigurationMode = AdConfigurationMode.NORMAL
        internal var maxAdsPerFeed: Int = 10

        open fun setLoggingLevel(value: LoggingLevel) = apply { loggingLevel = value }

        fun setAdConfigurationMode(value: AdConfigurationMode) = apply { adConfigurationMode = value }

        fun setMaxAdsPerFeed(value: Int) = apply { maxAdsPerFeed = value }

        fun build() = AdvertisingConfiguration(this)
    }
}
