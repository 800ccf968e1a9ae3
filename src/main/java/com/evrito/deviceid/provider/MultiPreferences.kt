package com.evrito.deviceid.provider

import android.content.ContentResolver

class MultiPreferences(
    private val mName: String,
    private val resolver: ContentResolver
) {

    /**
     * Set String value in SharedPreferences
     */
    fun setString(key: String, value: String?) {
        resolver.update(
            MultiProvider.createQueryUri(mName, key, MultiProvider.CODE_STRING),
            MultiProvider.createContentValues(key, value),
            null, null)
    }

    /**
     * Retrieve String value from SharedPreferences
     */
    fun getString(key: String, defaultValue: String?): String? {
        // Returns defaultValue when the query yields no stored string, as decided by
        // extractStringFromCursor.
        return MultiProvider.extractStringFromCursor(
            cursor = MultiProvider.performQuery(
                MultiProvider.createQueryUri(mName, key, MultiProvider.CODE_STRING),
                resolver),
            defaultVal = defaultValue)
    }

    /**
     * Remove value from SharedPreferences
     */
    fun removePreference(key: String) {
        // CODE_REMOVE_KEY selects removal of this single key in the provider.
        resolver.delete(
            MultiProvider.createQueryUri
                (mName, key, MultiProvider.CODE_REMOVE_KEY),
            null, null)
    }

    /**
     * Clear SharedPreferences
     */
    fun clearPreferences() {
        // Empty key with CODE_PREFS clears the whole named preference set.
        resolver.delete(
            MultiProvider.createQueryUri(mName, "", MultiProvider.CODE_PREFS),
            null, null)
    }

}

/**
 * Preference-set name and keys shared through the content provider across processes.
 */
const val APP_PREFS = "APP_PREFS"
const val UID_SHARED = "uid_shared"
const val AFDI_SHARED = "afdi_shared"
