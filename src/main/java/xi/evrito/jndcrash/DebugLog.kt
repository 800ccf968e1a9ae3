/*
 * Wraps Logcat so that every message is dropped unless the app is debuggable. The debuggable flag
 * is read once, at construction, from the package's ApplicationInfo.
 */
package xi.evrito.jndcrash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

class DebugLog constructor(context: Context, var tag: String) {

    /**
     * Fixed for the object's lifetime, while tag stays mutable and applies to all five methods.
     */
    private val DEBUG: Boolean = isDebuggable(context)

    private fun isDebuggable(context: Context): Boolean {
        return try {
            val pkgManager = context.packageManager
            val appInfo = pkgManager.getApplicationInfo(context.packageName, 0)
            // Tests the FLAG_DEBUGGABLE bit; if the package lookup fails, logging stays silent.
            appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun e(message: String) {
        if (DEBUG) {
            Log.e(tag, message)
        }
    }

    fun w(message: String) {
        if (DEBUG) {
            Log.w(tag, message)
        }
    }

    fun i(message: String) {
        if (DEBUG) {
            Log.i(tag, message)
        }
    }

    fun d(message: String) {
        if (DEBUG) {
            Log.d(tag, message)
        }
    }

    fun v(message: String) {
        if (DEBUG) {
            Log.v(tag, message)
        }
    }
}
