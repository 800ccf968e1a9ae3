/*
 * Delegates advertising-id retrieval to DataScope, passing the caller's handler straight through.
 */
package com.evrito.deviceid

import android.content.Context
import com.evrito.deviceid.datascope.DataScope

class IdfaProvider {
    fun getGoogleAID(context: Context, taskHandler: IAsyncTaskHandler<String>) {
        DataScope().getIDFA(context, taskHandler)
    }
}
