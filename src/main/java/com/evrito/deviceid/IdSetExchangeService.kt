/*
 * Answers id requests from other apps. An intent whose "request" extra is "getIdSetShared" makes
 * it read the customer device id and the shared AFDI from the cache. It then broadcasts them as
 * SharedData to the package named in EXTRA_PACKAGE_NAME. On Android O and later it enters the
 * foreground in onCreate with a low-importance notification, because callers start it with
 * startForegroundService. IntentService handles each intent on a worker thread, one at a time.
 */
package com.evrito.deviceid

import android.annotation.TargetApi
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evrito.deviceid.logging.MessageType

class IdSetExchangeService : IntentService("IdSetExchangeService") {
    @get:TargetApi(Build.VERSION_CODES.O)
    private val channel: String
        /**
         * Each read creates or updates the notification channel and returns its id; if
         * NotificationManager is unavailable the service stops itself, but the id is still
         * returned.
         */
        @Synchronized get() {
            val name = "android.intent.evrito.IdSetExchange"
            val chan1 = NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW)
            chan1.enableLights(true)
            chan1.lightColor = Color.BLUE
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(chan1)
            } else {
                stopSelf()
            }
            selfLog("IdSetExchangeService createChannel name='$name'")
            return name
        }

    override fun onCreate() {
        super.onCreate()
        selfLog("IdSetExchangeService was created")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called at once in onCreate so the service meets the foreground requirement that
            // startForegroundService imposes.
            startForeground(1, notification)
        }
    }

    private val notification: Notification
        get() {
            // Below O channels do not exist, so an empty id is passed.
            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel else ""

            selfLog("IdSetExchangeService getNotification channel='$channelId'")

            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
            notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Exchange service")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            }

            return notificationBuilder.build()
        }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val intentPackage = intent?.`package`
        val action = intent?.action

        selfLog("IdSetExchangeService onStartCommand intentPackage='$intentPackage' " +
                "intentAction='$action' flags='$flags' startId='$startId'")

        // Delegating keeps IntentService's queueing of the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        selfLog("IdSetExchangeService onDestroy")
    }

    private fun selfLog(msg: String) {
        Logger.logMessage(msg, MessageType.I, this)
    }

    override fun onHandleIntent(intent: Intent?) {
        val request = intent?.getStringExtra("request")

        selfLog("IdSetExchangeService onHandleIntent request='$request'")
        // Any other request value is ignored and nothing is broadcast.
        if (request == "getIdSetShared") {
            onIdSetRequest(intent?.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
        }
    }

    private fun onIdSetRequest(requestPackage: String?) {
        val context = applicationContext
        val idSetCacheProvider = IdSetCacheProvider(context)

        val sharedData = SharedData(null, null)
        // UID_shared is filled from the customer device id, not from the stored uid_shared entry.
        sharedData.UID_shared = idSetCacheProvider.customerDeviceId()
        sharedData.AFDI_shared = idSetCacheProvider.afdiShared()

        // Only the requesting app receives the ids.
        val intent = Intent().setPackage(requestPackage)
        intent.putExtra("com.evrito.deviceid.idSetSerKey", sharedData)
        selfLog("shared idSet for broadcast sharedData.UID_shared: " + sharedData.UID_shared +
                ", sharedData.AFDI_shared: " + sharedData.AFDI_shared)
        sendBroadcastResponse(intent)
    }

    private fun sendBroadcastResponse(intent: Intent) {
        // The action must match the filter IdSetExchangeTread registers for replies.
        intent.action = "evrito.broadcastRequest"
        sendBroadcast(intent)
    }
}
