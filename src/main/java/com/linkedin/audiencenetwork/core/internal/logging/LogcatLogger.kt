/*
 * Writes SDK log lines to logcat under one tag per module, filtered by a minimum level. Every
 * public method funnels into log, which checks the level before building any text.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext

/**
 * [Logger] that writes to logcat, tagged with the prefix tag and the module name. Calls below
 * [level] are dropped without running their message.
 */
class LogcatLogger(
    private val context: Context,
    private val ioCoroutineContext: CoroutineContext,
    private val prefixTag: String,
    private val moduleName: String,
    private val level: LogcatLoggingLevel
) : Logger {
    /**
     * For example, prefix "LAN" and module "core" give the logcat tag "LAN-core"; the caller's tag
     * goes into the message text instead.
     */
    private val logcatTag = "$prefixTag-$moduleName"

    private fun log(callLevel: LogcatLoggingLevel, priority: Int, tag: String, message: () -> String, throwable: Throwable?) {
        // Enum order decides. With level WARN, debug and info calls return here, and their message
        // lambdas never run.
        if (callLevel < level) {
            return
        }
        // A throwable adds its stack trace on the lines below the message; without one, the line
        // is just the caller's tag, a colon and the message.
        val text = throwable?.let { "$tag: ${message()}\n${Log.getStackTraceString(it)}" } ?: "$tag: ${message()}"
        Log.println(priority, logcatTag, text)
    }

    override fun debug(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.DEBUG, Log.DEBUG, tag, message, throwable)

    override fun info(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.INFO, Log.INFO, tag, message, throwable)

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.WARN, Log.WARN, tag, message, throwable)

    override fun error(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.ERROR, Log.ERROR, tag, message, throwable)
}
