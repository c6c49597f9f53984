package com.linkedin.audiencenetwork.core.telemetry

/**
 * The severity of a [TelemetryEvent]; each is buffered apart.
 */
enum class TelemetryEventSeverity {
    /**
     * Each value has its own buffer; non-fatal errors are reported as CRITICAL.
     */
    INFO, WARNING, CRITICAL
}
