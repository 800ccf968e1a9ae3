/*
 * Gson request body for ApiService; its defaults are empty strings and an empty token list.
 */
package com.evrito.deviceid.network

import com.google.gson.annotations.SerializedName

data class RequestId(
    @SerializedName("desired_uid")
    var desiredUid: String? = "",

    @SerializedName("tokens")
    var tokens: ArrayList<String>? = ArrayList(),

    @SerializedName("type")
    var type: String? = ""

)
