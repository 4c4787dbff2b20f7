/*
 * Defines the base shape of web service JSON replies: a payload read from the "campaign" key and
 * an optional error object, each left null when absent.
 */
package io.voodoo.splashscreen.data.api.response

import com.google.gson.annotations.SerializedName

open class BaseWSResponse<T> {

    data class Error(
        @SerializedName("code")
        val code: String?,
        @SerializedName("NAME")
        val name: String?,
        @SerializedName("msg")
        val msg: String?,
    )

    @SerializedName("campaign")
    var data: T? = null

    @SerializedName("error")
    var error: Error? = null
}
