/*
 * Carries the query values of an ad request and adds them to a base URL.
 */
package io.voodoo.splashscreen.data.api.parameters

import android.net.Uri

data class RequestAdParametersBuilder(val sourceId: String,
                                 val vsVersion: String,
                                 val locale: String,
                                 val platform: String = "android") {

    /**
     * Keeps any query already in baseUrl and URL-encodes each value; base /ad with sourceId a,
     * locale en and vsVersion 1 gives /ad?bundle_id=a&platform=android&locale=en&vs_version=1.
     */
    fun buildWithBase(baseUrl: String): String = with(Uri.parse(baseUrl).buildUpon()) {
        appendQueryParameter("bundle_id", sourceId)
        appendQueryParameter("platform", platform)
        appendQueryParameter("locale", locale)
        appendQueryParameter("vs_version", vsVersion)
        build().toString()
    }
}
