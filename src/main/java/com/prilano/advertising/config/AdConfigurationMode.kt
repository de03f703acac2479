package com.prilano.advertising.config

/** NORMAL serves the feed's ads; DEMO serves none. */
enum class AdConfigurationMode { NORMAL, DEMO }
