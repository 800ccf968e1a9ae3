package com.evrito.deviceid

/**
 * Receives the outcome of an asynchronous task.
 */
interface IAsyncTaskHandler<T> {
    /**
     * One request may call onFailed more than once, as CustomerDeviceIdProviderTest shows.
     */
    fun onSuccess(result: T)
    fun onFailed(errorMessage: String)
}
