package com.evrito.deviceid

/**
 * The ids that IdSetBuilder collects; any of them may be null.
 */
class IdSet {
    var UID: String? = null
    /**
     * The _previous values come from IdSetCacheProvider, not from this run.
     */
    var UID_previous: String? = null
    var AFDI: String? = null
    var AFDI_previous: String? = null
    var UID_shared: String? = null
    var AFDI_shared: String? = null
}
