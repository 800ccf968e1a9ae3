/*
 * Obtains SharedData from other apps and hands it to sharedDataHandler. run first asks
 * MultiProviderHelper. If that yields nothing, or throws anything other than
 * IllegalStateException, it falls back to services. Each installed service that answers the
 * exchange action is started with a request, except this app's own. An IdSetBroadcastReceiver
 * collects the broadcast replies, and a 4-second timer stops collection if no valid data has
 * arrived. The receiver's handler unregisters it and forwards its result, so reply, fallback and
 * timeout all end in sharedDataHandler.onSuccess.
 */
package com.evrito.deviceid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.evrito.deviceid.logging.MessageType
import com.evrito.deviceid.provider.MultiProviderHelper
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class IdSetExchangeTread(private val context: Context,
                         private val sharedDataHandler: IAsyncTaskHandler<SharedData?>)
    : Runnable {
    private var idSetBroadcastReceiver: IdSetBroadcastReceiver? = null

    override fun run() {
        initSharedIdSetRequest()
    }

    private fun initSharedIdSetRequest() {
        try {
            val multiProviderHelper = MultiProviderHelper(context)
            // A null result means no provider had data; a non-null one skips the service route
            // entirely.
            val receivedIdData = multiProviderHelper.checkOtherProviders()
            Logger.logMessage("Provider data received: $receivedIdData", MessageType.I)

            if (receivedIdData == null) {
                checkIdByService()
            } else {
                sharedDataHandler.onSuccess(receivedIdData)
            }

        } catch (e: Exception) {
            Logger.logMessage("Provider data received was failed:" + e.message, MessageType.E)

            // IllegalStateException ends the lookup with a null result; other exceptions still try
            // the service route.
            if (e is IllegalStateException) {
                sharedDataHandler.onSuccess(null)
            } else {
                checkIdByService()
            }
        }
    }

    private fun checkIdByService() {
        val localIntent = Intent("android.intent.evrito.IdSetExchange")
        val explicitServiceIntents = createExplicitFromImplicitIntent(context, localIntent)
        val serviceAmount = explicitServiceIntents.size
        Logger.logMessage("Number of found services: $serviceAmount", MessageType.I)

        // Fewer than two matches leaves no other app's service to ask, so null is reported at
        // once.
        if (serviceAmount < 2) {
            sharedDataHandler.onSuccess(null)
            return
        }

        // The receiver expects serviceAmount - 1 replies, counting one match as this app's own
        // service, which startRequestServices skips; e.g. 3 matches wait for 2 replies.
        idSetBroadcastReceiver = IdSetBroadcastReceiver(serviceAmount - 1,
                object : IAsyncTaskHandler<SharedData?> {
                    override fun onSuccess(result: SharedData?) {
                        onServicesRespond(result)
                    }

                    override fun onFailed(errorMessage: String) {
                        Logger.logMessage(errorMessage, MessageType.E)
                        onServicesRespond(null)
                    }
                })
        val filter = IntentFilter()
        filter.addAction("evrito.broadcastRequest")
        // Registered before any service is started so an early reply is not missed.
        context.registerReceiver(idSetBroadcastReceiver, filter)

        try {
            startRequestServices(explicitServiceIntents)
            startTimeoutRequestServices()
        } catch (e: SecurityException) {
            // A refused start unregisters the receiver and reports failure without scheduling the
            // timeout.
            context.unregisterReceiver(idSetBroadcastReceiver)
            sharedDataHandler.onFailed(e.toString())
        }
    }

    private fun startTimeoutRequestServices() {
        // Fires once on the timer thread after 4000 ms. If valid or fallback data arrived, it does
        // nothing. Otherwise stopReceiveData reports failure, which the receiver's handler turns
        // into a null result.
        Timer().schedule(DeferredCallback(Runnable {
            val validDataReceived = idSetBroadcastReceiver?.checkIsReceivedValidData() ?: false

            if (!validDataReceived) {
                Logger.logMessage("IdSetExchangeTread StartTimeoutRequestServices time out, validData='$validDataReceived'",
                        MessageType.I, context)
                idSetBroadcastReceiver?.stopReceiveData()
            }
        }), 4000L)
    }

    private fun startRequestServices(startServiceIntents: List<Intent>) {
        for (serviceIntent in startServiceIntents) {
            val serviceComponent = serviceIntent.component

            if (serviceComponent != null) {
                val name = serviceComponent.packageName
                val appPackageName = context.packageName
                Logger.logMessage("IdSetExchangeTread candidate startRequestServices servicePackageName='" + name + "' " +
                        "appPackageName='" + appPackageName + "'", MessageType.I, context)

                // This app's own service is skipped so it is not asked for its own ids.
                if (appPackageName == name) {
                    continue
                }

                Logger.logMessage("IdSetExchangeTread startRequestServices servicePackageName='$name", MessageType.I, context)
                serviceIntent.putExtra("request", "getIdSetShared")
                // The package name tells the service where to address its reply broadcast.
                serviceIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, appPackageName)

                // On O and later the started service must call startForeground soon, which
                // IdSetExchangeService does in onCreate.
                ContextCompat.startForegroundService(context, serviceIntent)
            }
        }
    }

    private fun onServicesRespond(responseData: SharedData?) {
        // Every result path of the receiver arrives here, so unregistering happens for each of
        // them.
        context.unregisterReceiver(idSetBroadcastReceiver)
        sharedDataHandler.onSuccess(responseData)
    }

    private class DeferredCallback(private val _runner: Runnable) : TimerTask() {
        override fun run() {
            _runner.run()
        }
    }

    companion object {
        private fun createExplicitFromImplicitIntent(context: Context, implicitIntent: Intent): List<Intent> {
            // Retrieve all services that can match the given intent
            val pm = context.packageManager
            val resolveInfo = pm.queryIntentServices(implicitIntent, 0)
            val size = resolveInfo.size
            val explicitServiceIntents: MutableList<Intent> = ArrayList()

            // Copy the intent and set the component of each matched service
            for (i in 0 until size) {
                val info = resolveInfo[i]
                Logger.logMessage("IdSetExchangeTread createExplicitFromImplicitIntent servicePackageName='" + info.serviceInfo.packageName +
                        "' serviceInfoName='" + info.serviceInfo.name + "'", MessageType.I, context)
                // Copying keeps the action of the implicit intent; setting the component makes it
                // explicit, which service starts on Android 5 and later require.
                val explicitIntent = Intent(implicitIntent)
                        .setComponent(ComponentName(info.serviceInfo.packageName,
                                info.serviceInfo.name))

                // Add the explicit service intent to the list of services to be returned
                explicitServiceIntents.add(explicitIntent)
            }
            return explicitServiceIntents
        }
    }
}
