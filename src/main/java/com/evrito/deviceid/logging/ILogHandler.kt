package com.evrito.deviceid.logging

/**
 * Logger handler
 */
interface ILogHandler {
    /**
     * Method for handle logging
     *
     * @param tag - log tag
     *
     * @param message - log message
     *
     * @param messageType - type of log message
     */
    fun onLog(tag : String, message : String, messageType : MessageType)
}
