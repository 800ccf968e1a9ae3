/*
 * Collects broadcast replies that carry SharedData from other apps' exchange services and reports
 * results to responseTaskHandler. Any reply with both ids set is passed to onSuccess. If the
 * expected number of replies arrives without such a reply, the last payload is passed instead, and
 * it may be null. stopReceiveData, called on timeout, blocks further processing and reports
 * onFailed.
 */
package com.evrito.deviceid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evrito.deviceid.logging.MessageType

/**
 * responsesNumber is the reply count that triggers the fallback result; e.g. with 3, the third
 * reply is reported even if it lacks ids, unless a valid one came earlier.
 */
class IdSetBroadcastReceiver(private val responsesNumber: Int,
                             var responseTaskHandler: IAsyncTaskHandler<SharedData?>)
    : BroadcastReceiver() {
    private var gotResponses = 0
    /**
     * Set only by stopReceiveData; once true, onReceive still logs but no longer counts or
     * reports.
     */
    private var blockReceiveData: Boolean = false
    private var isReceivedValidData: Boolean = false

    fun checkIsReceivedValidData(): Boolean {
        return isReceivedValidData
    }

    fun stopReceiveData() {
        if (blockReceiveData)
            return
        blockReceiveData = true
        Logger.logMessage("IdSetBroadcastReceiver stopReceiveData", MessageType.I)
        responseTaskHandler.onFailed("Timeout received shared data from services")
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.logMessage("IdSetBroadcastReceiver onReceive data from ContextPackName='"
                + context.applicationInfo.packageName + "' " +
                "IntentPackName='"
                + intent.`package` + "' "
                + "IntentActionName='" + intent.action + "'", MessageType.I)
        Logger.logMessage("IdSetBroadcastReceiver onReceive "
                + context.applicationInfo.packageName, MessageType.I)

        // Read under the same extra key that IdSetExchangeService writes; a missing extra or a
        // value of another type yields null.
        val data = intent.getSerializableExtra("com.evrito.deviceid.idSetSerKey") as? SharedData

        if (data == null)
            Logger.logMessage("IdSetBroadcastReceiver onReceive receivedSharedData is null", MessageType.I)
        else
            Logger.logMessage("IdSetBroadcastReceiver onReceive UID_shared='" +
                    data.UID_shared + "' AFDI_shared='" + data.AFDI_shared + "'", MessageType.I)

        if (blockReceiveData)
            return

        if (data != null && data.UID_shared != null && data.AFDI_shared != null) {
            isReceivedValidData = true
            responseTaskHandler.onSuccess(data)
        }

        gotResponses++
        Logger.logMessage("IdSetBroadcastReceiver onReceive gotResponses='" + gotResponses + "' receivedValidData='" + isReceivedValidData + "'", MessageType.I)
        // Setting isReceivedValidData here makes the fallback fire once and makes the timeout
        // check treat collection as finished.
        if (gotResponses >= responsesNumber && !isReceivedValidData) {
            isReceivedValidData = true
            responseTaskHandler.onSuccess(data)
        }
    }
}
