// The library's example: it plays the embedding app on the host (Robolectric) and prints what the
// library hands back. It asserts nothing; run it with `mvn -q test -Dtest=Example` (see README).
package example

import android.content.Context
import android.provider.Settings
import com.evrito.deviceid.CustomerDeviceIdProvider
import com.evrito.deviceid.IAsyncTaskHandler
import com.evrito.deviceid.IdSet
import com.evrito.deviceid.IdSetBuilder
import com.evrito.deviceid.IdSetCacheProvider
import com.evrito.deviceid.Logger
import com.evrito.deviceid.SharedData
import com.evrito.deviceid.UidProvider
import com.evrito.deviceid.logging.ILogHandler
import com.evrito.deviceid.logging.MessageType
import com.evrito.deviceid.provider.MultiProviderHelper
import idserver.IdServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xi.evrito.jndcrash.anr.ANRAppCallback
import xi.evrito.jndcrash.anr.ANRWatchDog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The MultiProvider client below is only a way to get the provider attached; the null check on the
 * result stops the run if no provider answers to that authority.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The host's part: a device has an ANDROID_ID and attaches the app's providers at start;
        // Robolectric has no id until one is set, and attaches a provider on its first use.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a4b70")
        // acquireContentProviderClient returns null when no provider is registered for the
        // authority, so the !! ends the run there; the provider stays attached after the client is
        // closed.
        context.contentResolver.acquireContentProviderClient("com.evrito.deviceid.MultiProvider")!!.close()
        // start() returns the same IdServer, so server.url names the loopback port it bound; the
        // server is stopped at the end of run.
        val server = IdServer().start()
        // With a handler set, Logger passes each message to it instead of android.util.Log (see
        // DeviceIdTest), so library messages show in this output.
        Logger.init(object : ILogHandler {
            override fun onLog(tag: String, message: String, messageType: MessageType) {
                println("  log $messageType: $message")
            }
        })

        // As DeviceIdTest shows, for an ordinary ANDROID_ID like the one set above the uid is its
        // MD5 hex, so it is the same on every run.
        val uid = UidProvider(context).getDeviceUid()
        println("uid: $uid")

        // A capacity-one queue carries the result from the callback to this thread, and poll waits
        // up to 10 seconds for it.
        val idSets = ArrayBlockingQueue<IdSet>(1)
        IdSetBuilder(context, IdSetCacheProvider(context)).build(uid, object : IAsyncTaskHandler<IdSet> {
            override fun onSuccess(result: IdSet) {
                idSets.add(result)
            }
            override fun onFailed(errorMessage: String) {
                println("id set failed: $errorMessage")
            }
        })
        // onFailed only prints, so after a failure or a 10-second timeout poll gives null and the
        // !! ends the run.
        val idSet = idSets.poll(10, TimeUnit.SECONDS)!!
        println("IdSet: UID=${idSet.UID} UID_previous=${idSet.UID_previous} AFDI=${idSet.AFDI} " +
                "AFDI_previous=${idSet.AFDI_previous} UID_shared=${idSet.UID_shared} AFDI_shared=${idSet.AFDI_shared}")

        val customerIds = ArrayBlockingQueue<String>(1)
        val tokens = JSONArray(listOfNotNull(idSet.UID, idSet.AFDI, idSet.UID_shared, idSet.AFDI_shared))
        CustomerDeviceIdProvider(server.url, 1000, 3).getCustomerDeviceIdServer(uid, tokens, object : IAsyncTaskHandler<String> {
            override fun onSuccess(result: String) {
                customerIds.add(result)
            }
            override fun onFailed(errorMessage: String) {
                println("customer device id failed: $errorMessage")
            }
        })
        // There is no !! here: on failure or timeout the null id is printed, cached and saved as
        // it is.
        val customerDeviceId = customerIds.poll(10, TimeUnit.SECONDS)
        println("customer device id: $customerDeviceId")
        IdSetCacheProvider(context).setCustomerDeviceId(customerDeviceId)
        // SharedIdsTest shows that this stores the first value under UID_SHARED and the second
        // under AFDI_SHARED in this app's provider, where other apps read them.
        MultiProviderHelper(context).saveToLocalProvider(SharedData(customerDeviceId, idSet.AFDI))

        // Construction calls onCheckPreviousANR with the trace a previous watchdog stored, or null
        // (see CrashAndAnrTest).
        val watchDog = ANRWatchDog(context, null, 5000, object : ANRAppCallback {
            override fun onAppNotResponding(stackTrace: String) {
                println("ANR: $stackTrace")
            }
            override fun onCheckPreviousANR(stackTrace: String?) {
                println("previous ANR: $stackTrace")
            }
        })
        watchDog.start()
        // Interrupting right after start ends the watchdog thread long before its 5000 ms interval
        // passes.
        watchDog.interrupt()
        server.stop()
    }
}
