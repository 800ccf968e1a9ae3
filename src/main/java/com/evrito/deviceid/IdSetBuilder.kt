/*
 * Assembles an IdSet asynchronously. build stores the uid and the cached previous ids, then
 * requests the advertising id. Whether that request succeeds or fails, it then asks
 * SharedDataProvider for ids shared by other apps. The shared-data step may succeed or fail;
 * either way the shared ids are copied in, the previous ids are reread from the cache, and the
 * handler receives the IdSet. Only the first shared-data callback is acted on.
 */
package com.evrito.deviceid

import android.content.Context
import com.evrito.deviceid.logging.MessageType

class IdSetBuilder(private val context: Context,
                   private val idSetCacheProvider: IdSetCacheProvider) {
    private val idSet: IdSet = IdSet()
    private var receivedSharedData: Boolean = false
    private var buildResultHandler: IAsyncTaskHandler<IdSet>? = null

    /**
     * The handler may be null; the IdSet is then built but not delivered.
     */
    fun build(uid: String?, buildResultHandler: IAsyncTaskHandler<IdSet>?) {
        idSet.UID = uid
        this.buildResultHandler = buildResultHandler
        loadPreviousIds()
        IdfaProvider().getGoogleAID(context, object : IAsyncTaskHandler<String> {
            override fun onSuccess(result: String) {
                Logger.logMessage("Idfa provider success", MessageType.I)
                onGoogleAIDGetSuccess(result)
            }
            override fun onFailed(errorMessage: String) {
                Logger.logMessage("Idfa provider failed", MessageType.E)
                onGoogleAIDGetFailed(errorMessage)
            }
        })
    }

    private fun loadPreviousIds() {
        val uidPrevious: String? = idSetCacheProvider.uidPrevious()

        if (uidPrevious == null)
            Logger.logMessage("There is no UID_previous in cache", MessageType.I)
        idSet.UID_previous = uidPrevious

        val afdiPrevious: String? = idSetCacheProvider.afdiPrevious()

        if (afdiPrevious == null)
            Logger.logMessage("There is no AFDI_previous in cache", MessageType.I)
        idSet.AFDI_previous = afdiPrevious
    }

    private fun onGoogleAIDGetSuccess(googleAid: String) {
        val buffer: StringBuffer = StringBuffer(googleAid)
        // The advertising id is stored reversed character by character, e.g. "ab-12" becomes
        // "21-ba"; on failure AFDI stays unset.
        idSet.AFDI = buffer.reverse().toString()
        initSharedData()
    }

    private fun onGoogleAIDGetFailed(errorMessage: String) {
        Logger.logMessage(errorMessage, MessageType.E)
        initSharedData()
    }

    private fun initSharedData() {
        SharedDataProvider.getSharedData(context, object : IAsyncTaskHandler<SharedData?> {
            override fun onSuccess(result: SharedData?) {
                onSharedDataSuccess(result)
            }

            override fun onFailed(errorMessage: String) {
                onSharedDataFailed(errorMessage)
            }
        })
    }

    private fun onSharedDataSuccess(sharedData: SharedData?) {
        // Later shared-data callbacks are logged and ignored, so the handler is called at most
        // once per builder.
        if (receivedSharedData) {
            Logger.logMessage("SharedData is already received", MessageType.E)
            return
        }

        receivedSharedData = true

        if (sharedData != null) {
            if (sharedData.UID_shared == null) {
                Logger.logMessage("Received UID_shared is null", MessageType.I)
            } else {
                idSet.UID_shared = sharedData.UID_shared
            }

            if (sharedData.AFDI_shared == null) {
                Logger.logMessage("Received AFDI_shared is null", MessageType.I)
            } else {
                idSet.AFDI_shared = sharedData.AFDI_shared
            }

        } else
            Logger.logMessage("Received sharedData is null", MessageType.I)

        // The cache is reread here, so values written to it while the async steps ran are picked
        // up.
        idSet.UID_previous = idSetCacheProvider.uidPrevious()
        idSet.AFDI_previous = idSetCacheProvider.afdiPrevious()
        buildResultHandler?.onSuccess(idSet)
    }

    private fun onSharedDataFailed(errorMessage: String) {
        Logger.logMessage(errorMessage, MessageType.E)
        // A failure is treated as an empty result so the handler still receives an IdSet.
        onSharedDataSuccess(null)
    }
}
