/*
 * Hands out a new DynamicAudioAdProvider on each call.
 */
package com.prilano.advertising.provider.dai

import android.app.Application

class DynamicAudioAdProviderFactory(application: Application) {
    fun createDynamicAudioAdProvider() = DynamicAudioAdProvider()
}
