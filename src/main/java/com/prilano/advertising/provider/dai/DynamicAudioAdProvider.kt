package com.prilano.advertising.provider.dai

import com.prilano.advertising.BuildConfig
import com.prilano.core.http.HttpRequest

/** Dynamic audio ad insertion (AdsWizz): stream URLs carry the player and listener ids. */
class DynamicAudioAdProvider internal constructor() {
    /** url with the AdsWizz player id and listener (installation) id added as query parameters. */
    fun decorateAudioStreamUrl(url: String): String = HttpRequest.Builder().url(url)
        .param("aw_0_1st.playerid", BuildConfig.ADSWIZZ_PLAYER_ID)
        .param("aw_0_1st.listenerid", BuildConfig.ADSWIZZ_INSTALLATION_ID)
        .build().url
}
