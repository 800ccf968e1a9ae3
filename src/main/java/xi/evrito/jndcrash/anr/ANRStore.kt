/*
 * File name constant for a stored ANR stack trace.
 */
package xi.evrito.jndcrash.anr

const val ANR_FILE_NAME = "stack_trace.anr"
