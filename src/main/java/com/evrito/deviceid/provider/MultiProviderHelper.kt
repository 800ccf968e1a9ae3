/*
 * Reads and writes two shared identifiers through MultiPreferences, either against this app's own
 * provider or against other installed apps whose provider authority carries the same suffix.
 * checkOtherProviders repoints the MultiProvider companion at each candidate authority in turn and
 * returns the first set holding a value, restoring the local authority before it returns.
 * saveToLocalProvider repoints at the local authority, clears the file and writes both values,
 * while checkLocalProvider and cleanLocalProvider use whatever authority is currently set.
 */
package com.evrito.deviceid.provider

import android.content.Context
import android.os.Process
import com.evrito.deviceid.Logger
import com.evrito.deviceid.SharedData
import com.evrito.deviceid.logging.MessageType

class MultiProviderHelper(val context: Context) {
    /**
     * Only logs what was read; the values are not returned.
     */
    fun checkLocalProvider() {
        val mp = MultiPreferences(APP_PREFS, context.contentResolver)
        val idSet = SharedData(null, null)
        idSet.UID_shared = mp.getString(UID_SHARED, null)
        idSet.AFDI_shared = mp.getString(AFDI_SHARED, null)
        Logger.logMessage("Read values from provider:$idSet", MessageType.I)
    }

    fun isPreviousValuesExist(idSet: SharedData): Boolean {
       // False only when both identifiers are null.
       return idSet.UID_shared != null || idSet.AFDI_shared != null
    }

    fun checkOtherProviders(): SharedData? {
        val applicationContext = context.applicationContext
        val localFullProviderName = applicationContext.packageName + DEFAULT_PROVIDER_NAME
        val packageManager = context.packageManager
        val providers = packageManager.queryContentProviders(null, Process.myUid(), 0)
        // Providers of other apps with the same suffix, excluding this app's own
        val providerList = providers.filter { provider -> provider.authority.contains(DEFAULT_PROVIDER_NAME) && provider.authority != localFullProviderName }
        // Reused across providers; both fields are overwritten on each pass, so values never carry
        // over from an earlier provider.
        var idSet = SharedData(null, null)
        Logger.logMessage("Providers size: " + providerList.size, MessageType.I)
        for (provider in providerList) {
            val providerName = provider.authority
            Logger.logMessage("Provider name: " + providerName, MessageType.I)
            // MultiPreferences is created after repointing so its URIs target the candidate's
            // authority.
            MultiProvider.updateProviderData(providerName)
            val mp = MultiPreferences(APP_PREFS, context.contentResolver)
            idSet.UID_shared = mp.getString(UID_SHARED, null)
            idSet.AFDI_shared = mp.getString(AFDI_SHARED, null)
            Logger.logMessage("Provider read values:$idSet", MessageType.I)
            if (isPreviousValuesExist(idSet)) {
                // The local authority is restored on both exits so later local calls do not reach
                // the other app's provider.
                MultiProvider.updateProviderData(localFullProviderName)
                return idSet
            }
        }
        MultiProvider.updateProviderData(localFullProviderName)
        return null
    }

    fun saveToLocalProvider(idSet: SharedData) {
        val applicationContext = context.applicationContext
        val localFullProviderName = applicationContext.packageName + DEFAULT_PROVIDER_NAME
        MultiProvider.updateProviderData(localFullProviderName)
        val mp = MultiPreferences(APP_PREFS, context.contentResolver)
        // Clearing first leaves only these two keys in the file.
        mp.clearPreferences()
        mp.setString(UID_SHARED, idSet.UID_shared)
        mp.setString(AFDI_SHARED, idSet.AFDI_shared)
        Logger.logMessage("Write new values to provider:$idSet", MessageType.I)
    }

    fun cleanLocalProvider() {
        val mp = MultiPreferences(APP_PREFS, context.contentResolver)
        mp.clearPreferences()
    }
}

/**
 * Authority suffix; full authorities are the package name followed by this.
 */
const val DEFAULT_PROVIDER_NAME = ".MultiProvider"
