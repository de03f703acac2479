package com.prilano.advertising.config

//Use this class to enable temporary settings
class DevSettings(private val release: Boolean = true){
    /**
     * False by default, since release defaults to true.
     */
    internal val tempSettings: Boolean
        get() = !release
}
