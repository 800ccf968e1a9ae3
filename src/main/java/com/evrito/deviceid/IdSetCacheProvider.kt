/*
 * Reads and writes identifiers kept between runs in a private SharedPreferences file, one string
 * per key. Each getter returns null when its key was never written. Each setter uses apply(), so
 * the change is visible in memory at once and reaches disk later. Passing null to a setter removes
 * the key.
 */
package com.evrito.deviceid

import android.content.Context
import android.content.SharedPreferences

class IdSetCacheProvider(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)

    fun uidPrevious(): String? {
        return prefs.getString(KEY_UID_PREVIOUS, null)
    }

    fun setUidPrevious(uidPrevious: String?) {
        prefs.edit()
            .putString(KEY_UID_PREVIOUS, uidPrevious)
            .apply()
    }

    fun uidShared(): String? {
        return prefs.getString(KEY_UID_SHARED, null)
    }

    fun setUidShared(uidShared: String?) {
        prefs.edit()
            .putString(KEY_UID_SHARED, uidShared)
            .apply()
    }

    fun afdiPrevious(): String? {
        return prefs.getString(KEY_AFDI_PREVIOUS, null)
    }

    fun setAfdiPrevious(afdiPrevious: String?) {
        prefs.edit()
            .putString(KEY_AFDI_PREVIOUS, afdiPrevious)
            .apply()
    }

    fun afdiShared(): String? {
        return prefs.getString(KEY_AFDI_SHARED, null)
    }

    fun setAfdiShared(afdiShared: String?) {
        prefs.edit()
            .putString(KEY_AFDI_SHARED, afdiShared)
            .apply()
    }

    fun customerDeviceId(): String? {
        return prefs.getString(KEY_CUSTOMER_DEVICE_ID, null)
    }

    fun setCustomerDeviceId(customerDeviceId: String?) {
        prefs.edit()
            .putString(KEY_CUSTOMER_DEVICE_ID, customerDeviceId)
            .apply()
    }

    /**
     * Keys are shared by every getter and setter pair; renaming one leaves values stored under the
     * old key unreadable.
     */
    companion object {
        private const val KEY_UID_PREVIOUS = "uid_previous"
        private const val KEY_UID_SHARED = "uid_shared"
        private const val KEY_AFDI_PREVIOUS = "afdi_previous"
        private const val KEY_AFDI_SHARED = "afdi_shared"
        private const val KEY_CUSTOMER_DEVICE_ID = "customer_device_id"
    }
}
