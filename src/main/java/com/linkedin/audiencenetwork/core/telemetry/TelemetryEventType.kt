package com.linkedin.audiencenetwork.core.telemetry

/**
 * What a [TelemetryEvent] tells of.
 */
enum class TelemetryEventType {
    BIDDER_TOKEN_GENERATION_COMPLETE,
    /**
     * Sent by LiUncaughtExceptionHandlerImpl for every reported non-fatal error.
     */
    NON_FATAL_ERROR
}
