/*
 * Receives a new ANR trace and, at watchdog start, the stored one.
 */
package xi.evrito.jndcrash.anr

interface ANRAppCallback {
    fun onAppNotResponding(stackTrace: String)
    fun onCheckPreviousANR(stackTrace: String?)
}
