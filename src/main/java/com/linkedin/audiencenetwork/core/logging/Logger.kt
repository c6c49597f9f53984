package com.linkedin.audiencenetwork.core.logging

/**
 * Logs messages of the SDK. The message is a lambda, so a call that is not logged costs nothing.
 */
interface Logger {
    /**
     * Each level defaults to an empty message and no throwable, so a tag alone is enough.
     */
    fun debug(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)
    fun info(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)
    fun warn(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)
    fun error(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)
}
