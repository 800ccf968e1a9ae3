/*
 * Tests the crash provider's start-up and the ANR watchdog on Robolectric. The provider's
 * NDC_PROVIDER log lines show its report path and the unwinder it started with. A watchdog whose
 * main thread is never idled reports an ANR trace, and the next watchdog gets that trace once as
 * the previous one.
 */
package xi.evrito.jndcrash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import xi.evrito.jndcrash.anr.ANRAppCallback
import xi.evrito.jndcrash.anr.ANRUtils
import xi.evrito.jndcrash.anr.ANRWatchDog
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CrashAndAnrTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun startCrashProvider(): List<String> {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.flags += ApplicationInfo.FLAG_DEBUGGABLE
        // Acquiring a client makes Robolectric create the provider, and idling the main looper
        // runs work queued there before the logs are read.
        context.contentResolver.acquireContentProviderClient("com.evrito.deviceid.CrashProvider")!!.close()
        shadowOf(Looper.getMainLooper()).idle()
        val logs = ShadowLog.getLogsForTag("NDC_PROVIDER").map { it.msg }
        assertTrue(logs.contains("Crash provider started: " + File(context.filesDir, "crash.txt").absolutePath))
        return logs
    }

    @Test
    fun crashProviderInitialisesWithLibunwindByDefault() {
        assertTrue(startCrashProvider().any {
            // With no stored choice, the provider starts with libunwind.
            it.startsWith("In-process signal handler is initialized with result: ") && it.endsWith(" unwinder: libunwind")
        })
    }

    @Test
    fun crashProviderInitialisesWithTheStoredUnwinder() {
        // Stores ordinal 4 under the next-launch key; in NDCrashUnwinder's order 4 is stackscan,
        // which the log then names.
        context.getSharedPreferences(JNDCRASH_SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(JNDCRASH_UNWINDER_FOR_NEXT_LAUNCH_KEY, 4).commit()
        assertTrue(startCrashProvider().any { it.endsWith(" unwinder: stackscan") })
    }

    @Test
    fun blockedMainThreadIsReportedThenHandedOnceToTheNextWatchdog() {
        val previous = mutableListOf<String?>()
        val traces = ArrayBlockingQueue<String>(4)
        val checker = object : ANRAppCallback {
            override fun onAppNotResponding(stackTrace: String) {}
            override fun onCheckPreviousANR(stackTrace: String?) {
                previous.add(stackTrace)
            }
        }
        val reporter = object : ANRAppCallback {
            override fun onAppNotResponding(stackTrace: String) {
                traces.add(stackTrace)
            }
            override fun onCheckPreviousANR(stackTrace: String?) {}
        }
        // The main looper is not idled while this waits, so the watchdog's ticker never runs.
        val watchDog = ANRWatchDog(context, null, 100, checker).setANRCallback(reporter)
        watchDog.start()
        val trace = traces.poll(10, TimeUnit.SECONDS)!!
        watchDog.interrupt()
        // join waits until the watchdog thread has ended after the interrupt.
        watchDog.join()
        // The trace is ANRError's text with the main thread's stack, which holds this test method
        // because the test runs on that thread.
        assertTrue(trace, trace.startsWith("xi.evrito.jndcrash.anr.ANRError: "))
        assertTrue(trace, trace.contains("blockedMainThreadIsReportedThenHandedOnceToTheNextWatchdog"))

        // Each construction calls onCheckPreviousANR: the first got null, the second gets the
        // saved trace and the third gets null again, so a stored trace is handed over once.
        ANRWatchDog(context, null, 100, checker)
        ANRWatchDog(context, null, 100, checker)
        assertEquals(listOf(null, trace, null), previous)
    }

    @Test
    fun traceTextPutsFramesAndCauseOnTheirOwnLines() {
        val cause = IllegalStateException("inner")
        val error = RuntimeException("outer", cause)
        // The expected count is two exception lines plus every frame of both throwables, with
        // nothing elided and no trailing empty line.
        val lines = ANRUtils(context).convertStackTrace(error).lines()
        assertEquals(error.stackTrace.size + cause.stackTrace.size + 2, lines.size)
        assertEquals("java.lang.RuntimeException: outer", lines[0])
        assertEquals(error.stackTrace[0].toString(), lines[1])
        assertEquals("java.lang.IllegalStateException: inner", lines[error.stackTrace.size + 1])

        ANRUtils(context).writeFile("saved trace", "trace.txt")
        assertEquals("saved trace", ANRUtils(context).readFile("trace.txt"))
        // After null is written, readFile returns null.
        ANRUtils(context).writeFile(null, "trace.txt")
        assertNull(ANRUtils(context).readFile("trace.txt"))
    }
}
