package com.evrito.deviceid.datascope

import android.content.Context
import com.evrito.deviceid.IAsyncTaskHandler
import com.evrito.deviceid.network.ApiService
import com.evrito.deviceid.network.RequestId
import com.evrito.deviceid.network.ResponseId
import com.evrito.deviceid.network.RetrofitBuilder
import com.evrito.deviceid.repoIDFA.impl.IDFARepositoryImpl
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Entry points that either run the IDFA lookup in the shared scope or fetch a device id from a
 * server.
 */
class DataScope {
    fun getIDFA(context: Context, taskHandler: IAsyncTaskHandler<String>) {
        // Returns at once; the launched coroutine hands taskHandler to IDFARepositoryImpl.
        BaseScope.getScope().launch {
            IDFARepositoryImpl().getIDFA(context, taskHandler)
        }
    }

    suspend fun getServerCustomerDeviceId(requestId: RequestId, baseUrl: String, timeout: Long): Response<ResponseId> {
        // A service is built per call with the given base URL and timeout.
        val service = RetrofitBuilder.getRetrofit(baseUrl, timeout)
            .create(ApiService::class.java)
        // Suspends until the call completes. The Response is returned as is, so the caller must
        // check isSuccessful.
        return service.getCustomerDeviceIdAsync(requestId).await()
    }
}
