package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

/**
 * One telemetry event, sent to the SDK's server in a batch of its severity.
 */
@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timeMillis: Long,
    val message: String
)
