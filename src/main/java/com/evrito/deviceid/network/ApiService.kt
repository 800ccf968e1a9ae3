/*
 * Retrofit call that POSTs a RequestId body to /event and returns its Response through a Deferred.
 */
package com.evrito.deviceid.network

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("/event")
    fun getCustomerDeviceIdAsync(@Body requestId: RequestId): Deferred<Response<ResponseId>>
}
