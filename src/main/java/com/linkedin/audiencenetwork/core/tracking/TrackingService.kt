package com.linkedin.audiencenetwork.core.tracking

/**
 * Sends tracking events to the SDK's server.
 */
interface TrackingService {
    /**
     * Returns before the event is sent; the outcome is not reported back.
     */
    fun sendTrackingEvent(eventInfo: EventInfo)
}
