/*
 * Wraps one private SharedPreferences file, named by the constructor argument, with string read
 * and write plus key removal and clearing. Writes use apply, so they are queued asynchronously and
 * callers get no success result.
 */
package com.evrito.deviceid.provider

import android.content.Context
import android.content.SharedPreferences

class PreferenceInteractor(context: Context, preferenceName: String) {
    companion object {
        private const val DEFAULT_STRING = ""
        private const val DEFAULT_INT = -1
        private const val DEFAULT_LONG: Long = -1
        private const val DEFAULT_BOOLEAN = false
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    fun hasKey(key: String?): Boolean {
        return sharedPreferences.contains(key)
    }

    fun getString(key: String?): String? {
        // Gives null when the key is absent.
        return sharedPreferences.getString(key, null)
    }

    fun setString(key: String?, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun removePref(key: String?) {
        sharedPreferences.edit().remove(key).apply()
    }

    fun clearPreference() {
        sharedPreferences.edit().clear().apply()
    }
}
