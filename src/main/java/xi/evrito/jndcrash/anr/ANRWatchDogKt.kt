package xi.evrito.jndcrash.anr

/**
 * Log tag shared by the ANR classes.
 */
const val ANR_LIB = "ANR-library"
