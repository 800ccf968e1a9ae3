/*
 * Runs a background thread that detects a blocked UI looper. Each loop adds the interval to a
 * shared counter and posts a reset runnable if none is pending. It then sleeps and treats a still
 * non-zero counter as an ANR. On detection it builds a trace from ANRError, saves it through the
 * data store and calls onAppNotResponding. The reported flag then suppresses repeats until the
 * ticker runs again. Construction already does I/O before start(): it reads the previously saved
 * trace, passes it to onCheckPreviousANR, then saves null.
 */
package xi.evrito.jndcrash.anr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicLong
import xi.evrito.jndcrash.DebugLog

class ANRWatchDog(
    private val context: Context,
    handlerUI: Handler?,
    private val timeoutInterval: Long = DEFAULT_ANR_TIMEOUT,
    anrAppCallback: ANRAppCallback
) : Thread() {
    private var anrAppCallback: ANRAppCallback = anrAppCallback
    /**
     * Defaults to the main looper; init replaces it with handlerUI when one is given.
     */
    private var uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Milliseconds added since the ticker last ran; 0 means the UI thread handled the last post.
     */
    private val tick = AtomicLong(0)

    /**
     * Written by the ticker on the UI thread and read by the watchdog thread, so the write must be
     * visible across threads.
     */
    @Volatile
    private var reported = false
    private val ticker: Runnable = Runnable {
        tick.set(0)
        reported = false
    }
    private val dataStore: ANRStoreCallback by lazy { DataStore(context) }

    private val logger: DebugLog = DebugLog(context, ANR_LIB)

    init {
        if (handlerUI != null) {
            uiHandler = handlerUI
        }
        logger.e("watchdog init started")
        val anr = dataStore.readANRTraceFile()
        logger.e("watchdog read anr file: $anr")
        logger.e("watchdog previous anr check")
        anrAppCallback.onCheckPreviousANR(anr)
        dataStore.saveANRTraceFile(null)
    }

    /**
     * Null restores the no-op default. This cannot affect onCheckPreviousANR, which init already
     * called on the constructor's callback.
     */
    fun setANRCallback(appCallback: ANRAppCallback?): ANRWatchDog {
        this.anrAppCallback = appCallback ?: DEFAULT_ANR_APP_CALLBACK
        return this
    }

    override fun run() {
        logger.e("watchdog run started")
        logger.e("watchdog thread:" + uiHandler.looper)
        // Set inside run, so the name applies only once the thread has started.
        name = "ANR-WatchDog"
        var interval: Long = timeoutInterval
        while (!isInterrupted) {
            // The ticker is posted only when the last one was handled, so one tick is outstanding
            // at a time. With the 15000 ms default, tick reaches 15000 after one interval; a
            // non-zero value after sleeping means the ticker never ran. Reading and adding in one
            // step keeps a late ticker's reset from being overwritten.
            val needPost = tick.getAndAdd(interval) == 0L
            if (needPost) {
                uiHandler.post(ticker)
            }
            try {
                sleep(interval)
            } catch (e: InterruptedException) {
                logger.e("\nWatchdog interrupted:${e.message}")
                // Restores the interrupt flag and leaves run, ending the watchdog.
                currentThread().interrupt()
                return
            }
            logger.e("watchdog thread:" + uiHandler.looper)
            // If the main thread has not handled ticker, it is blocked. ANR.
            if (tick.get() != 0L && !reported) {
                // tick.get() is the blocked time so far, e.g. 15000 after one missed default
                // interval.
                val traceInMainThread: String = readStackTrace(ANRError.newAnrError(tick.get()))
                Log.e(ANR_LIB, "\n\n---------------watchdog ANR detected---------------")
                dataStore.saveANRTraceFile(traceInMainThread)
                // Called on the watchdog thread, not the UI thread.
                anrAppCallback.onAppNotResponding(traceInMainThread)
                interval = timeoutInterval
                reported = true
            }
        }
        logger.e("watchdog ANR run ended")
    }

    /**
     * Renders the error's printed stack trace into a string.
     */
    private fun readStackTrace(error: ANRError): String {
        logger.e("watchdog ANR read stacktrace")
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        error.printStackTrace(pw)
        return sw.buffer.toString()
    }

    companion object {
        const val DEFAULT_ANR_TIMEOUT = 15 * 1000L

        private val DEFAULT_ANR_APP_CALLBACK: ANRAppCallback = object : ANRAppCallback {
            override fun onAppNotResponding(stackTrace: String) {

            }

            override fun onCheckPreviousANR(stackTrace: String?) {

            }
        }
    }

}

/**
 * Tag shared by DebugLog instances and the detection Log.e, which logs even in non-debuggable
 * builds.
 */
const val ANR_LIB = "ANR-library"
