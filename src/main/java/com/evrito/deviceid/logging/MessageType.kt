package com.evrito.deviceid.logging

/**
 * Type of a log message: I for information, E for errors.
 */
enum class MessageType {
    I,
    /**
     * When no handler is set, E is written to the Android log at Log.ERROR.
     */
    E
}
