/*
 * At process start, the system calls onCreate on the main thread. It builds a crash report path in
 * the app files directory and picks a native unwinder from shared preferences. It then posts the
 * in-process native crash handler initialization to the main looper. The remaining ContentProvider
 * methods return null or 0, so the provider serves no data. The two constants name the preferences
 * file and key that choose the unwinder.
 */
package xi.evrito.jndcrash

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import xi.evrito.jndcrash.ndc.NDCrash
import xi.evrito.jndcrash.ndc.NDCrashError
import xi.evrito.jndcrash.ndc.NDCrashUnwinder

class CrashProvider : ContentProvider() {
    val TAG = "NDC_PROVIDER"
    /**
     * Stays empty when there is no application context, so the failure log below prints an empty
     * path.
     */
    private var reportPath: String = ""
    override fun onCreate(): Boolean {
        val mainApplication = context?.applicationContext

        if (mainApplication != null) {
            val theDefaultCrashFile = File(mainApplication.filesDir, "crash.txt")
            reportPath = theDefaultCrashFile.absolutePath
            Log.e(
                TAG,
                "Crash provider started: $reportPath")
            val log = DebugLog(mainApplication, TAG)
            // The stored int is used directly as an index into NDCrashUnwinder.values(), so it
            // must be a valid ordinal.
            val jndCrashPrefs = mainApplication.getSharedPreferences(JNDCRASH_SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            // Unwinder ordinal 1 is used when nothing was stored for this launch
            val unwinder = NDCrashUnwinder.values()[jndCrashPrefs.getInt(JNDCRASH_UNWINDER_FOR_NEXT_LAUNCH_KEY, 1)]

            log.e("Previous crash file source start mainApplication: $reportPath")
            val threadStart: Thread = Thread.currentThread()
            log.e("Thread name mainApplication: ${threadStart.name}")

            // The posted block runs only after the current main-thread message, which includes
            // this onCreate, has finished. Logging the thread name in both places shows which
            // thread ran the initialization.
            Handler(Looper.getMainLooper()).post {
                val initRes: NDCrashError = NDCrash.initializeInProcess(reportPath, unwinder)
                log.e("In-process signal handler is initialized with result: $initRes unwinder: $unwinder")
                // Tells current thread
                val threadStart: Thread = Thread.currentThread()
                log.e("Thread name start: ${threadStart.name}")
                // A failed initialization is only logged, because onCreate has already returned
                // true.
                if (initRes != NDCrashError.ok) {
                    log.e("Couldn't initialize NDCrash with unwinder $unwinder in in-process mode, error: $initRes")
                }
            }
        } else {
            Log.e(
                TAG,
                "Crash provider failed: $reportPath")
        }

        // Returns true in both branches, so the provider counts as loaded even without a context.
        return true
    }

    /**
     * The provider only initializes the handler and exposes no data.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

}

const val JNDCRASH_SHARED_PREFS_NAME = "NDC_PREFS"

/**
 * Read in onCreate, so a value written now applies at the next process start.
 */
const val JNDCRASH_UNWINDER_FOR_NEXT_LAUNCH_KEY = "unwinder_for_next_launch"
