/*
 * Starts an IdSetExchangeTread for the caller's handler on a fresh background thread, so
 * getSharedData returns before that work finishes.
 */
package com.evrito.deviceid

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.Executors

object SharedDataProvider {
    @JvmStatic
    fun getSharedData(appContext: Context, taskHandler: IAsyncTaskHandler<SharedData?>) {
        val tread = IdSetExchangeTread(appContext, taskHandler)

        // Below Android P no permission is checked. From P on, a missing FOREGROUND_SERVICE
        // permission reports onFailed and starts nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            || appContext.packageManager.checkPermission(
                Manifest.permission.FOREGROUND_SERVICE,
                appContext.packageName
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // getSharedData
        } else {
            taskHandler.onFailed("[SharedDataProvider]: There is no android.permission.FOREGROUND_SERVICE in manifest")
            return
        }

        // A new single-thread pool per call, shut down once its one task has run.
        val exec = Executors.newFixedThreadPool(1)
        exec.execute(tread)
        // shutdown lets the one submitted task finish but accepts no more work.
        exec.shutdown()
    }
}
