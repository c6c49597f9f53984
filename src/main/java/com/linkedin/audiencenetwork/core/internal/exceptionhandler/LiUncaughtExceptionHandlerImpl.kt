/*
 * Handles non-fatal SDK errors in three steps. It logs at error level, then reports a CRITICAL
 * NON_FATAL_ERROR telemetry event stamped by the clock. Finally it throws, unless crashes are to
 * be handled gracefully.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import javax.inject.Inject
import javax.inject.Provider

/**
 * Logs each non-fatal error and reports it as a CRITICAL telemetry event; unless the SDK handles
 * its crashes gracefully, it then throws.
 */
class LiUncaughtExceptionHandlerImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val telemetryService: Provider<TelemetryService>,
    private val clock: Clock,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean
) : LiUncaughtExceptionHandler {
    override fun reportNonFatalAndThrowInDebug(tag: String, message: () -> String, exception: Throwable?) {
        // An empty message falls back to the exception's text; for example, IOException("x") gives
        // "java.io.IOException: x". With neither a message nor an exception, the text is empty.
        val text = message().ifEmpty { exception?.toString() ?: "" }
        logger.error(tag, { text }, exception)
        // The Provider yields the telemetry service only when a report is made. The event carries
        // "tag: text" and uses the default delivery, so it waits in its batch.
        telemetryService.get().reportEvent(
            TelemetryEvent(
                type = TelemetryEventType.NON_FATAL_ERROR,
                severity = TelemetryEventSeverity.CRITICAL,
                timeMillis = clock.getCurrentTimestamp().getTimestampInMillis(),
                message = "$tag: $text"
            )
        )
        if (!handleSdkCrashesGracefully) {
            // With no exception given, an IllegalStateException carrying the text is thrown, so in
            // this mode every call ends in a throw.
            throw exception ?: IllegalStateException(text)
        }
    }
}
