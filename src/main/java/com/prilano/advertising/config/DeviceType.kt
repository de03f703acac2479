package com.prilano.advertising.config

/** The kind of device ads are placed for; the feed keys its placements by the lower-case name. */
enum class DeviceType { PHONE, TABLET }
