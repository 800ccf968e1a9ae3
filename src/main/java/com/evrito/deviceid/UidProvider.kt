/*
 * Builds a device identifier string from the platform ANDROID_ID.
 */
package com.evrito.deviceid

import android.content.Context
import android.provider.Settings
import com.evrito.deviceid.Logger.logMessage
import com.evrito.deviceid.logging.MessageType
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

class UidProvider(private val context: Context) {
    /**
     * Locks on this instance, so calls through one provider run one at a time; separate instances
     * do not block each other.
     */
    @Synchronized
    fun getDeviceUid(): String {
        var md5: String
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // "9774d56d682e549c" is a known non-unique ANDROID_ID; fall back to a random GUID
        if ("9774d56d682e549c" == androidId) {
            // A random GUID differs on every call, so the result is not stable across calls for
            // this id.
            md5 = randomGUID()
        } else {
            try {
                val digester = MessageDigest.getInstance("MD5")
                digester.update(
                    androidId.toByteArray(charset("US-ASCII")),
                    0,
                    androidId.length
                )
                val digest = digester.digest()
                // Signum 1 makes the digest bytes a non-negative number.
                val bi = BigInteger(1, digest)
                // The width is twice the byte count, so a 16-byte MD5 gives "%032x". Zero padding
                // keeps leading zeros, so the result is always 32 hex characters.
                val hex = String.format("%0" + (digest.size shl 1) + "x", bi)
                md5 = hex
            } catch (e: NoSuchAlgorithmException) {
                // If MD5 is unavailable the result falls back to a random GUID and the exception
                // is logged.
                md5 = randomGUID()
                logMessage(e.toString(), MessageType.E)
            }
        }
        return md5
    }

    private fun randomGUID(): String {
        val guid = UUID.randomUUID().toString()
        logMessage("Random GUID was generated: $guid", MessageType.I)
        return guid
    }
}
