/*
 * Picks one of three app settings endpoints, PRODUCTION by default, and builds the feed URL from
 * it.
 */
package com.prilano.advertising.config

class Environment{
    enum class BaseEndPoint(var url: String) {
        STAGING("https://staging-utility.example/api/v1/app_settings/%s"),
        PRODUCTION("https://utility.example/api/v1/app_settings/%s"),
        INTEGRATION("https://int-adutility.example/api/v1/app_settings/%s"),
    }

    companion object {
        internal var baseEndPoint = BaseEndPoint.PRODUCTION

        internal fun getFeedUrl(packageName: String): String {
            // The package name fills %s, so a.b gives .../app_settings/a.b.
            return String.format(  baseEndPoint.url, packageName)
        }
    }
}
