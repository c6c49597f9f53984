/*
 * Sends tracking events to the SDK's server without making the caller wait. Each call launches a
 * coroutine on the IO context that stamps an event header with the clock. It then builds a POST
 * from the client data and four serialized parts through HttpRequestGenerator, and hands it to the
 * network service. The outcome of the request is only logged.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.EventHeader
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.MobileHeader
import com.linkedin.audiencenetwork.core.tracking.RequestHeader
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * [TrackingService] that posts each event with its headers to the SDK's server.
 */
class TrackingServiceImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val networkService: NetworkService,
    private val clock: Clock,
    private val lanSdkDataProvider: LanSdkDataProvider,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : TrackingService {
    /**
     * encodeDefaults writes fields left at their default values too, so MobileHeader() and
     * RequestHeader() built with defaults still send every field.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Returns at once; the request is built and sent later, in a fresh scope that nothing cancels
     * or awaits.
     */
    override fun sendTrackingEvent(eventInfo: EventInfo) {
        CoroutineScope(ioCoroutineContext).launch {
            // The timestamp is taken when the coroutine runs, not when sendTrackingEvent was
            // called.
            val eventHeader = EventHeader(timestampInMillis = clock.getCurrentTimestamp().getTimestampInMillis())
            // Yields a POST to baseUrl plus "/lanSdkTrackingEvents?action=submit". Each action
            // param is JSON text and becomes a member of the body object, keyed lanSdkClient,
            // eventInfo, eventHeader, mobileHeader and requestHeader.
            val request = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                path = "/lanSdkTrackingEvents",
                optionalHeaders = mapOf("X-RestLi-Method" to "action"),
                bodyContentType = "application/json",
                queryTunnelingParameters = mapOf("action" to "submit"),
                actionParams = mapOf(
                    "lanSdkClient" to lanSdkDataProvider.lanSdkClientInJSONFormat,
                    "eventInfo" to json.encodeToString(EventInfo.serializer(), eventInfo),
                    "eventHeader" to json.encodeToString(EventHeader.serializer(), eventHeader),
                    "mobileHeader" to json.encodeToString(MobileHeader.serializer(), MobileHeader()),
                    "requestHeader" to json.encodeToString(RequestHeader.serializer(), RequestHeader())
                ),
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )
            // The response body is parsed as a JSONObject. The listener only logs, so a failed
            // event is not retried here.
            networkService.execute(
                request,
                object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(TAG, { "Sent ${eventInfo.eventName}: $response" })
                    }

                    // httpStatusCode is -1 when no response arrived.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        logger.warn(TAG, { "Failed to send ${eventInfo.eventName}; reason: $reason, httpStatusCode: $httpStatusCode" })
                    }
                },
                JSONObject::class.java
            )
        }
    }

    private companion object {
        const val TAG = "TrackingServiceImpl"
    }
}
