/*
 * Sends log messages either to a handler installed through init or to android.util.Log under one
 * fixed tag. The two fields below are the shared state, so init should run before logging if a
 * handler is wanted. Before init, and only for a debuggable app, a message goes to Logcat after an
 * extra error line.
 */
package com.evrito.deviceid

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.evrito.deviceid.logging.ILogHandler
import com.evrito.deviceid.logging.MessageType

object Logger {

    private const val TAG = "EvritoDeviceId"

    /**
     * Set only by init and never reset. Passing null to init still counts as initialised, so later
     * messages fall through to Logcat.
     */
    private var isInitialised = false
    private var logHandlerInstance: ILogHandler? = null

    @JvmStatic
    fun init(logHandler: ILogHandler?) {
        logHandlerInstance = logHandler
        isInitialised = true
    }

    @JvmStatic
    fun logMessage(message: String, messageType: MessageType) {
        // With a null context the debuggable check is false, so this overload never takes the
        // pre-init branch.
        logMessage(message, messageType, null)
    }

    @JvmStatic
    fun logMessage(message: String, messageType: MessageType, context: Context?) {
        val isDebuggableMode = isDebuggable(context)
        // Both conditions are needed. A non-debuggable app, or a missing context, skips this
        // branch and uses the handler or Logcat path below.
        if (!isInitialised && isDebuggableMode) {
            Log.e(TAG, "Logger is not initialized")
            if (messageType == MessageType.I) {
                Log.i(TAG, message)
            } else if (messageType == MessageType.E) {
                Log.e(TAG, message)
            } else {
                Log.w(TAG, message)
            }
            return
        }
        // The mutable property is copied to a local so the null check and the onLog call see the
        // same value.
        val logHandlerInstance = logHandlerInstance
        if (logHandlerInstance != null) {
            logHandlerInstance.onLog(TAG, message, messageType)
        } else {
            if (messageType == MessageType.I) {
                Log.i(TAG, message)
            } else if (messageType == MessageType.E) {
                Log.e(TAG, message)
            } else {
                Log.w(TAG, message)
            }
        }
    }

    @JvmStatic
    private fun isDebuggable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val packageManager = context.packageManager
        var debuggable = false
        try {
            val appinfo = packageManager.getApplicationInfo(context.packageName, 0)
            debuggable =
                appinfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Logger exception:" + e.message)
        }
        return debuggable
    }

}
