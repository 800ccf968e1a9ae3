/*
 * Preference file name and its keys, shared so every reader and writer uses the same strings.
 */
package com.evrito.deviceid

object PreferencesConsts {
    const val PREFS_FILE = "device_id.xml"

    const val UID_SHARED_KEY = "uid_shared"
    const val AFDI_SHARED_KEY = "afdi_shared"
    const val UID_PREVIOUS_KEY = "uid_previous"
    const val AFDI_PREVIOUS_KEY = "afdi_previous"
    const val CUSTOMER_DEVICE_ID = "customer_device_id"
}
