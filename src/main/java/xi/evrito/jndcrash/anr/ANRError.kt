package xi.evrito.jndcrash.anr

import android.os.Looper

/**
 * Carries the main thread's stack as its own, so printStackTrace shows where it was blocked.
 */
class ANRError private constructor(message: String) : Error(message) {
    companion object {
        fun newAnrError(duration: Long): ANRError {
            val mainThread = Looper.getMainLooper().thread
            // duration is in milliseconds: 5000 gives "main thread blocked for 5000 ms".
            val error = ANRError("Application Not Responding: main thread blocked for $duration ms")
            error.stackTrace = mainThread.stackTrace
            return error
        }
    }
}
