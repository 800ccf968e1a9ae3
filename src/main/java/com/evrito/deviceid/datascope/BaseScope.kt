/*
 * Holds one process-wide coroutine scope on the Default dispatcher for background work started by
 * this library.
 */
package com.evrito.deviceid.datascope

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.evrito.deviceid.Logger
import com.evrito.deviceid.logging.MessageType
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object BaseScope {
    /**
     * Being a supervisor, a failing child neither cancels its siblings nor the scope.
     */
    private val scopeJob = SupervisorJob()

    private val scope: CoroutineScope = object: CoroutineScope {
        // A new context is built on each access, but every one carries the same job, so all
        // launched coroutines share one parent.
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Default + scopeJob + object: AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
                // Uncaught exceptions from launched coroutines end here and are logged instead of
                // propagating. A null message is logged as "null".
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    val msg = exception.message.toString()
                    Logger.logMessage("Coroutine error: $msg", MessageType.I)
                }
            }
    }

    fun getScope(): CoroutineScope = scope
}
