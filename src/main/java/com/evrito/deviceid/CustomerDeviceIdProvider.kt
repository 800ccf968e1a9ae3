/*
 * Asks a server, in the background, for a customer device id built from a desired id and a list of
 * tokens, then reports the outcome to a handler supplied by the caller. The public request method
 * stores its inputs in fields, builds a request and launches a coroutine that retries the call and
 * then inspects the response. The two private callbacks log the result and forward it to the
 * stored handler. Because the handler is a field, a second request replaces the handler that a
 * still-running first request will report to.
 */
package com.evrito.deviceid

import android.webkit.URLUtil
import com.evrito.deviceid.datascope.BaseScope
import com.evrito.deviceid.datascope.DataScope
import com.evrito.deviceid.logging.MessageType
import com.evrito.deviceid.network.RequestId
import com.evrito.deviceid.network.ResponseId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import retrofit2.Response

class CustomerDeviceIdProvider(
    serverURL: String,
    val attemptDelay: Long,
    val maxRetryCount: Int
) {
    /**
     * Trailing slashes are stripped once, at construction, so "base//" becomes "base"; the
     * validity check and every request use this form.
     */
    private val serverUrl = removeExtraUrlSlashes(serverURL)
    private val idType: String = "in.device_identification"
    private var idArray: JSONArray? = null
    private var desiredId: String? = null
    private var taskHandler : IAsyncTaskHandler<String>? = null

    /**
     * Each recursive call drops one trailing slash until none is left, so a string made only of
     * slashes ends up empty.
     */
    private fun removeExtraUrlSlashes(url: String): String {
        if (url.isEmpty()) {
            return url
        }
        var url = url
        if (url.endsWith("/")) {
            url = removeExtraUrlSlashes(url.substring(0, url.length - 1))
        }
        return url
    }

    fun getCustomerDeviceIdServer(
        desiredId:String,
        idArray: JSONArray?,
        taskHandler: IAsyncTaskHandler<String>?
    ): Unit {
        this.taskHandler =taskHandler
        this.idArray = idArray
        this.desiredId = desiredId
        val requestId = RequestId()
        requestId.desiredUid = desiredId
        requestId.type = idType
        // Each entry of idArray is read as a string; a null array gives an empty token list, not a
        // missing one.
        val tokensList: ArrayList<String> = ArrayList<String>()
        if (idArray != null) {
            for (i in 0 until idArray.length()) {
                tokensList.add(idArray.getString(i))
            }
        }
        requestId.tokens = tokensList
        // The method returns at once, and the handler is later called from this coroutine on a
        // Default dispatcher thread rather than on the caller's thread.
        BaseScope.getScope().launch(Dispatchers.Default) {
            var response: Response<ResponseId>? = null
            // Retry the request up to maxRetryCount times, waiting attemptDelay after each failure
            for (i in 0 until maxRetryCount) {
                try {
                    response = DataScope()
                        .getServerCustomerDeviceId(requestId,serverUrl,attemptDelay)
                    // A returned response leaves the loop, while a thrown exception reports a
                    // failure for that attempt. If every attempt throws, response stays null and
                    // nothing below runs. If maxRetryCount is zero or less, no request is made and
                    // the handler is never called.
                    break
                } catch (exception: Exception) {
                    onRequestFailed("Server request error: $exception")
                    delay(attemptDelay)
                }
            }
            if (response != null) {
                if (response.isSuccessful) {
                    // A missing body makes rc null, and null is not 0, so that case also takes the
                    // failure path.
                    if (response.body()?.rc != 0) {
                        onRequestFailed("Server request error")
                        Logger.logMessage("Server RC code:" + response.body()?.rc, MessageType.I)
                        Logger.logMessage(response.body()?.message.orEmpty(), MessageType.I)
                        val responseInvalidTokensArray = response.body()?.idData?.invalidTokens
                        Logger.logMessage(responseInvalidTokensArray.toString(), MessageType.I)
                    } else {
                        val deviceUid = response.body()?.idData?.deviceUid
                        val userUid = response.body()?.idData?.userUid
                        Logger.logMessage("Server device_uid: $deviceUid", MessageType.I)
                        Logger.logMessage("Server user_uid: $userUid", MessageType.I)
                        // An rc of 0 counts as success only when a device uid came back; the user
                        // uid is logged but never passed on.
                        if (deviceUid != null) {
                            onRequestSuccess(deviceUid)
                        } else {
                            onRequestFailed("Server device_uid is null")
                        }
                    }
                }
                else {
                    Logger.logMessage(response.errorBody().toString(), MessageType.I)
                    onRequestFailed("Server request error")
                }
            }
        }
    }

    private fun onRequestSuccess(customerDeviceId: String): Unit {
        Logger.logMessage("received customerDeviceId from server: $customerDeviceId", MessageType.I)
        taskHandler?.onSuccess(customerDeviceId)
    }


    /**
     * The message is logged as an error and then handed to the handler, which can receive several
     * failures in one request: one per failed attempt, plus one for the final outcome.
     */
    private fun onRequestFailed(errorMessage: String): Unit {
        Logger.logMessage(errorMessage, MessageType.E)
        taskHandler?.onFailed(errorMessage)
    }

    /**
     * The check applies to the slash-stripped URL, not to the string given to the constructor.
     */
    fun isServerUrlValid(): Boolean = URLUtil.isValidUrl(serverUrl)

}
