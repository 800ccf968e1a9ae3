/*
 * Contract for fetching an advertising id, reported through taskHandler.
 */
package com.evrito.deviceid.repoIDFA

import android.content.Context
import com.evrito.deviceid.IAsyncTaskHandler

interface IDFARepository {
    suspend fun getIDFA(context: Context, taskHandler: IAsyncTaskHandler<String>)
}
