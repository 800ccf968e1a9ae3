// Stand-in for the Java face of the native crash library (signal handlers and stack unwinding
// on a device), which can't run here. It does no native work: like the real library it answers
// ok to the first in-process initialisation and error_already_initialized to any later one.
package xi.evrito.jndcrash.ndc

enum class NDCrashError {
    ok,
    error_already_initialized
}

/**
 * The unwinders in the native library's order, so an ordinal stored in NDC_PREFS keeps its
 * meaning.
 */
enum class NDCrashUnwinder {
    libcorkscrew,
    libunwind,
    libunwindstack,
    cxxabi,
    stackscan
}

object NDCrash {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initializeInProcess(reportPath: String?, unwinder: NDCrashUnwinder): NDCrashError {
        if (initialized) {
            return NDCrashError.error_already_initialized
        }
        initialized = true
        return NDCrashError.ok
    }
}
