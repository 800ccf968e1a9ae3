package com.evrito.deviceid.repoIDFA.impl

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.evrito.deviceid.IAsyncTaskHandler
import com.evrito.deviceid.repoIDFA.IDFARepository
import java.io.IOException

class IDFARepositoryImpl : IDFARepository {

    /**
     * One call can report several outcomes: a missing class and a failed lookup both call
     * onFailed, and a null id then calls onFailed again.
     */
    override suspend fun getIDFA(context: Context, taskHandler: IAsyncTaskHandler<String>) {
        var adId: String? = null
        var error: String?
        try {
            // Probes for the Play Services class first; failure is reported but execution still
            // falls through to the lookup below.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        } catch (ignored : ClassNotFoundException) {
            error = "Google services not installed:\n" + ignored
            taskHandler.onFailed(error)
        }
        try {
            // Any exception other than the three caught here propagates out of this suspend
            // function.
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (ex: IOException) {
            adId = null
            error = ex.toString()
            taskHandler.onFailed(error)
        } catch (e: GooglePlayServicesNotAvailableException) {
            adId = null
            error = e.toString()
            taskHandler.onFailed(error)
        } catch (e: GooglePlayServicesRepairableException) {
            adId = null
            error = e.toString()
            taskHandler.onFailed(error)
        }
        // Success is reported only for a non-null id, so an exception path ends with a second
        // onFailed call.
        adId?.let { taskHandler.onSuccess(it) } ?: taskHandler.onFailed("idfa is null")
    }
}
