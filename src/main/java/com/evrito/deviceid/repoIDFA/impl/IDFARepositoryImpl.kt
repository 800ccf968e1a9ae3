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
     * One call reports one outcome: onSuccess with the id, or onFailed for a missing class, a
     * failed lookup or a null id.
     */
    override suspend fun getIDFA(context: Context, taskHandler: IAsyncTaskHandler<String>) {
        var adId: String? = null
        var error: String?
        try {
            // Probes for the Play Services class first; failure is reported and ends the call.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        } catch (e: ClassNotFoundException) {
            error = "Google services not installed:\n" + e
            return taskHandler.onFailed(error)
        }
        try {
            // Any exception other than the three caught here propagates out of this suspend
            // function.
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (ex: IOException) {
            error = ex.toString()
            return taskHandler.onFailed(error)
        } catch (e: GooglePlayServicesNotAvailableException) {
            error = e.toString()
            return taskHandler.onFailed(error)
        } catch (e: GooglePlayServicesRepairableException) {
            error = e.toString()
            return taskHandler.onFailed(error)
        }
        // Reached only when the lookup returned; success is reported only for a non-null id.
        adId?.let { taskHandler.onSuccess(it) } ?: taskHandler.onFailed("idfa is null")
    }
}
