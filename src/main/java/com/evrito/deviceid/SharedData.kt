package com.evrito.deviceid

import java.io.Serializable

/**
 * A serializable pair of nullable strings.
 */
class SharedData : Serializable {
    var UID_shared: String? = null
    var AFDI_shared: String? = null

    constructor(UIDShared: String?, AFDIShared: String?) {
        UID_shared = UIDShared
        AFDI_shared = AFDIShared
    }

    /**
     * Each field goes on its own line after a newline, and null prints literally. For example,
     * ("a", null) gives "\nUIDShared:a\nAFDIShared:null".
     */
    override fun toString(): String {
        var returnString = ""
        returnString += if (null == UID_shared) {
            "\nUIDShared:null"
        } else {
            "\nUIDShared:" + UID_shared
        }
        returnString += if (null == AFDI_shared) {
            "\nAFDIShared:null"
        } else {
            "\nAFDIShared:" + AFDI_shared
        }
        return returnString
    }

    companion object {
        /**
         * Fixed so serialized forms stay readable while the class shape is unchanged.
         */
        private const val serialVersionUID = -1289823139934536049L
    }
}
