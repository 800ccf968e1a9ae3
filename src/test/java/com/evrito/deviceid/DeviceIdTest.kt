/*
 * Tests the library's id parts on Robolectric. It covers the device uid taken from ANDROID_ID, the
 * cache of previous, shared and customer ids, where Logger sends messages, the connectivity check,
 * the advertising id without Play Services, and the IdSet built from the uid and the cache.
 * Callbacks are awaited through blocking queues. Logger is global, so resetLogger clears its
 * handler after each test, which keeps one test's handler from getting another test's messages.
 */
package com.evrito.deviceid

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Log
import org.robolectric.RuntimeEnvironment
import com.evrito.deviceid.logging.ILogHandler
import com.evrito.deviceid.logging.MessageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun resetLogger() = Logger.init(null)

    @Test
    fun deviceUidIsMd5OfAndroidIdOrRandomForTheSharedId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // The uid is the lowercase MD5 hex of ANDROID_ID; the MD5 of "abc" is
        // 900150983cd24fb0d6963f7d28e17f72.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UidProvider(context).getDeviceUid())

        // For this ANDROID_ID the uid is a random UUID instead, and it is new on each call, as the
        // two different results show.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val first = UidProvider(context).getDeviceUid()
        assertTrue(first.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertNotEquals(first, UidProvider(context).getDeviceUid())
    }

    @Test
    fun cacheReadsEachValueBackUnderItsOwnKey() {
        val cache = IdSetCacheProvider(context)
        cache.setUidPrevious("uid-prev")
        cache.setUidShared("uid-shared")
        cache.setAfdiPrevious("afdi-prev")
        cache.setAfdiShared("afdi-shared")
        cache.setCustomerDeviceId("customer")
        // A new instance reads the values back, so they are kept outside the cache object, each
        // under its own key.
        val reread = IdSetCacheProvider(context)
        assertEquals(
            listOf("uid-prev", "uid-shared", "afdi-prev", "afdi-shared", "customer"),
            listOf(reread.uidPrevious(), reread.uidShared(), reread.afdiPrevious(), reread.afdiShared(),
                reread.customerDeviceId()))
    }

    @Test
    fun messagesReachTheHandlerOrAndroidLog() {
        val got = mutableListOf<String>()
        Logger.init(object : ILogHandler {
            override fun onLog(tag: String, message: String, messageType: MessageType) {
                got.add("$tag $message $messageType")
            }
        })
        Logger.logMessage("first", MessageType.E)
        // The context argument is optional; with a handler set, both messages reach it with the
        // tag EvritoDeviceId.
        Logger.logMessage("second", MessageType.I, context)
        assertEquals(listOf("EvritoDeviceId first E", "EvritoDeviceId second I"), got)

        // With no handler, the message goes to android.util.Log under the same tag, and
        // MessageType.E becomes Log.ERROR.
        Logger.init(null)
        Logger.logMessage("to log", MessageType.E)
        val logged = ShadowLog.getLogsForTag("EvritoDeviceId").last()
        assertEquals("to log" to Log.ERROR, logged.msg to logged.type)
    }

    @Test
    fun connectedOnlyWithAnActiveNetworkOfAKnownTransport() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A VPN transport alone is enough to count as connected.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        assertTrue(NetworkUtils.isConnected(context))

        // Capabilities with no transport make isConnected false even while a network is active.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(NetworkUtils.isConnected(context))

        // With no active network it is false as well.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.isConnected(context))
    }

    @Test
    fun advertisingIdFailsWithoutPlayServices() {
        val results = ArrayBlockingQueue<String>(4)
        IdfaProvider().getGoogleAID(context, object : IAsyncTaskHandler<String> {
            override fun onSuccess(result: String) {
                results.add("success $result")
            }
            override fun onFailed(errorMessage: String) {
                results.add("failed $errorMessage")
            }
        })
        // Robolectric has no Play Services, so the first result is a failure; the result is also
        // passed as the assertion message.
        val first = results.poll(10, TimeUnit.SECONDS)
        assertTrue(first, first!!.startsWith("failed"))
    }

    @Test
    fun idSetHoldsTheUidAndThePreviousIdsFromTheCache() {
        val cache = IdSetCacheProvider(context)
        cache.setUidPrevious("uid-prev")
        cache.setAfdiPrevious("afdi-prev")
        val results = ArrayBlockingQueue<IdSet>(2)
        IdSetBuilder(context, IdSetCacheProvider(context)).build("uid-now", object : IAsyncTaskHandler<IdSet> {
            override fun onSuccess(result: IdSet) {
                results.add(result)
            }
            override fun onFailed(errorMessage: String) {}
        })
        val idSet = results.poll(10, TimeUnit.SECONDS)!!
        // UID is the argument and the previous ids come from the cache written above; AFDI and
        // both shared ids are null here.
        assertEquals(listOf("uid-now", "uid-prev", "afdi-prev"), listOf(idSet.UID, idSet.UID_previous, idSet.AFDI_previous))
        assertNull(idSet.AFDI)
        assertNull(idSet.UID_shared)
        assertNull(idSet.AFDI_shared)
    }
}
