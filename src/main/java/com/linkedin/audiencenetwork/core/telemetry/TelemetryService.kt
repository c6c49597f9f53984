package com.linkedin.audiencenetwork.core.telemetry

/**
 * Buffers telemetry events and sends them to the SDK's server.
 */
interface TelemetryService {
    /**
     * @param useImmediateDelivery sends the event's batch at once instead of waiting for it to fill.
     */
    fun reportEvent(event: TelemetryEvent, useImmediateDelivery: Boolean = false)
    /**
     * Sends the buffered events without waiting for their batches to fill.
     */
    fun forceSendEvents()
    fun shutdown()
}
