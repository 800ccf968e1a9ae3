/*
 * Reports whether the device has usable connectivity, choosing the check by platform version.
 */
package com.evrito.deviceid

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtils {
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 29 and up, connected means the active network has one of four transports. A null
        // capabilities object, as with no active network, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    )
        } else {
            // The older path looks only at Wi-Fi and mobile NetworkInfo, so ethernet and VPN are
            // not counted here.
            val wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            return (wifi != null && wifi.isConnected) ||
                    (mobile != null && mobile.isConnected)
        }
    }
}
