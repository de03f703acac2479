package com.prilano.advertising.feed

import kotlinx.serialization.Serializable

/** The width and height of an ad slot, in dp. */
@Serializable
data class AdSize(val width: Int = 0, val height: Int = 0)
