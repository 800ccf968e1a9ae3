package xi.evrito.jndcrash

/**
 * Preferences file read by CrashProvider at startup to pick the unwinder.
 */
const val JNDCRASH_SHARED_PREFS_NAME = "NDC_PREFS"

/**
 * Int key holding an NDCrashUnwinder ordinal applied on the next launch.
 */
const val JNDCRASH_UNWINDER_FOR_NEXT_LAUNCH_KEY = "unwinder_for_next_launch"
