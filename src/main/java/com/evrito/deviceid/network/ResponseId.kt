/*
 * Gson model of the /event reply, wrapping a Data object alongside rc and message fields.
 */
package com.evrito.deviceid.network

import com.google.gson.annotations.SerializedName

data class ResponseId(
    @SerializedName("data")
    var idData: Data? = Data(),

    @SerializedName("rc")
    var rc: Int? = 0,

    @SerializedName("message")
    var message: String? = ""

)
