/*
 * Tests how apps share ids. Each app's MultiProvider holds UID_SHARED and AFDI_SHARED in
 * APP_PREFS. SharedDataProvider.getSharedData reads them from another app's provider, or it starts
 * another app's IdSetExchangeService, which answers with a broadcast from its own cache. Results
 * reach a queue as text, and waitFor idles the main looper between polls so that work posted to it
 * runs.
 */
package com.evrito.deviceid

import android.Manifest
import android.app.ApplicationPackageManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Looper
import com.evrito.deviceid.provider.AFDI_SHARED
import com.evrito.deviceid.provider.APP_PREFS
import com.evrito.deviceid.provider.DEFAULT_PROVIDER_NAME
import com.evrito.deviceid.provider.MultiPreferences
import com.evrito.deviceid.provider.MultiProvider
import com.evrito.deviceid.provider.MultiProviderHelper
import com.evrito.deviceid.provider.UID_SHARED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.util.concurrent.ArrayBlockingQueue

/**
 * The host's part that Robolectric lacks: Android lists every installed provider for a null
 * process name.
 */
@Implements(ApplicationPackageManager::class)
class InstalledProvidersShadow : ShadowApplicationPackageManager() {
    /**
     * Returns the providers of every package the shadow package manager knows and ignores
     * processName, uid and flags.
     */
    @Implementation
    override fun queryContentProviders(processName: String?, uid: Int, flags: Int): List<ProviderInfo> =
        getInstalledPackages(PackageManager.GET_PROVIDERS).flatMap { it.providers?.toList().orEmpty() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstalledProvidersShadow::class])
class SharedIdsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    private val results = ArrayBlockingQueue<String>(4)
    private val handler = object : IAsyncTaskHandler<SharedData?> {
        override fun onSuccess(result: SharedData?) {
            results.add("success $result")
        }
        override fun onFailed(errorMessage: String) {
            results.add("failed $errorMessage")
        }
    }
    /**
     * This is the action the exchange service filters on; the tests also expect it as the
     * notification channel id and name.
     */
    private val exchangeAction = "android.intent.evrito.IdSetExchange"
    private val otherService = ComponentName("com.other.app", "com.other.app.ExchangeService")

    @Before
    fun startLocalProvider() {
        // As on a device, this app's provider is attached before the app uses it.
        MultiProvider.updateProviderData(DEFAULT_PROVIDER_NAME)
        // Acquiring a client makes Robolectric create this app's provider, and the !! fails setup
        // if none is declared for that authority.
        context.contentResolver.acquireContentProviderClient("com.evrito.deviceid.MultiProvider")!!.close()
    }

    /**
     * Tries up to 100 times, 60 ms apart, running queued main-looper work before each try, and
     * returns the first non-null value or null.
     */
    private fun <T> waitFor(get: () -> T?): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(60)
        }
        return null
    }

    private fun registerOtherService() {
        packageManager.addServiceIfNotPresent(otherService)
        packageManager.addIntentFilterForService(otherService, IntentFilter(exchangeAction))
    }

    /**
     * "none" marks that nothing arrived within waitFor's time, so a failing assertion shows it
     * instead of null.
     */
    private fun awaitResult() = waitFor { results.poll() } ?: "none"

    @Test
    fun localProviderStoresReadsAndRemovesValues() {
        val helper = MultiProviderHelper(context)
        // The uid goes under UID_SHARED and the afdi under AFDI_SHARED, as a MultiPreferences on
        // the same APP_PREFS reads back below.
        helper.saveToLocalProvider(SharedData("uid-1", "afdi-1"))
        val preferences = MultiPreferences(APP_PREFS, context.contentResolver)
        assertEquals("uid-1", preferences.getString(UID_SHARED, null))
        assertEquals("afdi-1", preferences.getString(AFDI_SHARED, null))

        // Removing one key leaves the other in place, and the removed key yields the given
        // default.
        preferences.removePreference(UID_SHARED)
        assertEquals("gone", preferences.getString(UID_SHARED, "gone"))
        assertEquals("afdi-1", preferences.getString(AFDI_SHARED, null))

        // cleanLocalProvider clears the remaining value as well, so the null default comes back.
        helper.cleanLocalProvider()
        assertNull(preferences.getString(AFDI_SHARED, null))
    }

    @Test
    fun sharedIdsComeFromAnotherAppsProvider() {
        val info = ProviderInfo().apply {
            // The authority is the other package's name with DEFAULT_PROVIDER_NAME appended, so it
            // differs from this app's provider.
            authority = "com.other.app$DEFAULT_PROVIDER_NAME"
            name = MultiProvider::class.java.name
            packageName = "com.other.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.other.app" }
        }
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.other.app"
            applicationInfo = info.applicationInfo
            providers = arrayOf(info)
        })
        // The other app's process attaches its own provider and publishes its ids.
        MultiProvider.updateProviderData(DEFAULT_PROVIDER_NAME)
        // Creating the provider from info registers it under the other app's authority, so
        // resolver calls for that authority reach it.
        Robolectric.buildContentProvider(MultiProvider::class.java).create(info)
        val preferences = MultiPreferences(APP_PREFS, context.contentResolver)
        preferences.setString(UID_SHARED, "other-uid")
        preferences.setString(AFDI_SHARED, "other-afdi")

        SharedDataProvider.getSharedData(context, handler)
        // SharedData's text puts each id on its own line after UIDShared: or AFDIShared:, starting
        // with a newline.
        assertEquals("success \nUIDShared:other-uid\nAFDIShared:other-afdi", awaitResult())
    }

    @Test
    fun withoutForegroundServicePermissionTheHandlerFails() {
        // Clearing the requested permissions drops FOREGROUND_SERVICE, and the failure message
        // names it.
        packageManager.getInternalMutablePackageInfo(context.packageName).requestedPermissions = arrayOf()
        SharedDataProvider.getSharedData(context, handler)
        assertTrue(awaitResult().contains(Manifest.permission.FOREGROUND_SERVICE))
    }

    @Test
    fun exchangeServiceBroadcastsTheCachedIdsInTheForeground() {
        val cache = IdSetCacheProvider(context)
        cache.setCustomerDeviceId("customer-1")
        cache.setAfdiShared("afdi-1")
        val intent = Intent(exchangeAction).putExtra("request", "getIdSetShared")
        // Builds the service with the request intent, runs onCreate and onStartCommand, and
        // returns the instance.
        val service = Robolectric.buildService(IdSetExchangeService::class.java, intent).create().startCommand(0, 1).get()

        // The service goes to the foreground on a channel whose id and name are both the exchange
        // action.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(exchangeAction, notification.channelId)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(exchangeAction, manager.getNotificationChannel(exchangeAction).name)
        // The answer broadcast is awaited through the looper; it carries the cached customer id as
        // UIDShared and the cached AFDI as AFDIShared.
        val broadcast = waitFor {
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.firstOrNull { it.action == "evrito.broadcastRequest" }
        }
        assertEquals("\nUIDShared:customer-1\nAFDIShared:afdi-1",
            broadcast!!.getSerializableExtra("com.evrito.deviceid.idSetSerKey").toString())
    }

    @Test
    fun sharedIdsComeFromAnotherAppsService() {
        // With another app's service matching the exchange action and no other provider installed,
        // getSharedData starts that service.
        registerOtherService()
        SharedDataProvider.getSharedData(context, handler)

        val application = shadowOf(RuntimeEnvironment.getApplication())
        val started = waitFor { application.nextStartedService }
        assertEquals(otherService, started!!.component)
        // The other app answers from its own cache.
        val cache = IdSetCacheProvider(context)
        cache.setCustomerDeviceId("other-customer")
        cache.setAfdiShared("other-afdi")
        Robolectric.buildService(IdSetExchangeService::class.java, started).create().startCommand(0, 1)
        assertEquals("success \nUIDShared:other-customer\nAFDIShared:other-afdi", awaitResult())
        // The answer goes to the asking app alone.
        assertEquals(context.packageName, application.broadcastIntents.last { it.action == "evrito.broadcastRequest" }.`package`)
    }

    @Test
    fun noSharedIdsWithoutAnotherServiceOrItsAnswer() {
        // With no other provider or exchange service, the handler gets success with null rather
        // than a failure.
        SharedDataProvider.getSharedData(context, handler)
        assertEquals("success null", awaitResult())

        registerOtherService()
        // With a service registered but never run, no answer arrives, and the null result comes
        // only after at least four seconds.
        val start = System.currentTimeMillis()
        SharedDataProvider.getSharedData(context, handler)
        assertEquals("success null", awaitResult())
        assertTrue(System.currentTimeMillis() - start >= 4000)
    }
}
