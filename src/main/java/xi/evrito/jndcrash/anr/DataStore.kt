package xi.evrito.jndcrash.anr

import android.content.Context

/**
 * Keeps the last ANR trace in the app-private file ANR_FILE_NAME.
 */
class DataStore(context: Context) : ANRStoreCallback {
    private val utils = ANRUtils(context)

    override fun saveANRTraceFile(stackTrace: String?) {
        // Saving a null trace empties the store, so readANRTraceFile then gives null.
        utils.writeFile(stackTrace, ANR_FILE_NAME)
    }

    override fun readANRTraceFile(): String? {
        return utils.readFile(ANR_FILE_NAME)
    }
}
