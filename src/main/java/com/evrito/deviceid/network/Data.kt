/*
 * Gson model of the "data" object nested in ResponseId; each field is nullable and defaults to an
 * empty string or a plain Any.
 */
package com.evrito.deviceid.network

import com.google.gson.annotations.SerializedName

data class Data(

    @SerializedName("device_uid")
    var deviceUid: String? = "",

    @SerializedName("invalid_tokens")
    var invalidTokens: Any? = Any(),

    @SerializedName("type")
    var type: String? = "",

    @SerializedName("user_uid")
    var userUid: String? = ""

)
