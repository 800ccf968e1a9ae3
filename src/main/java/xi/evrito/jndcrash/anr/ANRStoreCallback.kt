/*
 * Storage contract for an ANR trace; save accepts null, read may return null.
 */
package xi.evrito.jndcrash.anr

interface ANRStoreCallback {
    fun saveANRTraceFile(stackTrace: String?)
    fun readANRTraceFile(): String?
}
