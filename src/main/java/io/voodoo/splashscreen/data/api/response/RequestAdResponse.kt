/*
 * Holds the campaign payload of an ad request reply: a nullable url and a nullable numeric
 * expirationDate.
 */
package io.voodoo.splashscreen.data.api.response

import com.google.gson.annotations.SerializedName

class RequestAdResponse : BaseWSResponse<RequestAdResponse.Campaign>() {
    data class Campaign(
        @SerializedName("url")
        val url: String?,
        @SerializedName("expirationDate")
        val expirationDate: Long?,
    )
}
