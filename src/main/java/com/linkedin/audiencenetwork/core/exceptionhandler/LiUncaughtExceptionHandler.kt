package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Reports errors that the SDK survives, and throws them where the SDK should not handle them
 * gracefully.
 */
interface LiUncaughtExceptionHandler {
    /**
     * An empty message makes the implementation use the exception's text instead.
     */
    fun reportNonFatalAndThrowInDebug(tag: String, message: () -> String = { "" }, exception: Throwable? = null)
}
