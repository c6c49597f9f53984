/*
 * Buffers telemetry events as JSON objects in three queues, one per severity, and posts each batch
 * to a telemetry endpoint from an IO coroutine. reportEvent logs the event at a matching level,
 * serializes it and appends it to its queue. It flushes that queue when the queue reaches its
 * threshold or when immediate delivery is requested. forceSendEvents flushes all three queues, and
 * construction also registers it as an app-component callback. sendEvents copies and empties a
 * queue under the caller's lock, then launches the POST. On failure the batch is put back at the
 * front of its queue, and shutdown later empties every queue under the same lock.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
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
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlin.collections.ArrayDeque
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

/**
 * There is one instance per injection graph, so every caller shares the three queues and the lock
 * on this object.
 */
@Singleton
internal class TelemetryServiceImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>
) : TelemetryService {

    /**
     * Initial capacities match the flush thresholds in reportEvent (15, 10, 5), but ArrayDeque
     * grows past them when refused batches are put back. Callers' threads, response listeners and
     * shutdown all touch them, so each access holds this service's lock.
     */
    private val infoEventsBufferQueue = ArrayDeque<JsonObject>(15)
    private val warningEventsBufferQueue = ArrayDeque<JsonObject>(10)
    private val criticalEventsBufferQueue = ArrayDeque<JsonObject>(5)

    init {
        // Whenever the core service invokes this callback, every buffered event is flushed;
        // forceSendEvents takes the lock itself, so the callback's thread needs no lock.
        coreService.addAppComponentCallback { forceSendEvents() }
    }

    /**
     * Maps severity to log level: INFO to info, WARNING to warn and CRITICAL to error. The message
     * is passed as a lambda, so building the string is left to the logger.
     */
    private fun logEvent(event: TelemetryEvent, useImmediateDelivery: Boolean) {
        val message = { "reportEvent(useImmediateDelivery: $useImmediateDelivery) called for $event" }

        when (event.severity) {
            TelemetryEventSeverity.INFO -> logger.info("TelemetryServiceImpl", message = message)
            TelemetryEventSeverity.WARNING -> logger.warn("TelemetryServiceImpl", message = message)
            TelemetryEventSeverity.CRITICAL -> logger.error("TelemetryServiceImpl", message = message)
        }
    }

    /**
     * Callers must hold this service's lock, as forceSendEvents and reportEvent do, because this
     * reads and clears a shared queue.
     */
    private fun sendEvents(eventsBufferQueue: ArrayDeque<JsonObject>) {
        if (eventsBufferQueue.isEmpty()) {
            return
        }
        // The batch leaves the queue before the request is launched, so no later send repeats it.
        val batch = eventsBufferQueue.toList().also { eventsBufferQueue.clear() }

        // Each flush gets its own scope on the IO context, so the caller returns before the
        // provider is read or the request is built.
        CoroutineScope(ioCoroutineContext).launch {
            // The provider is resolved inside the coroutine, so the client description is read at
            // send time on the IO context.
            val lanSdkClientInJSONFormat = lanSdkDataProvider.get().lanSdkClientInJSONFormat

            // The events are sent as the list's string form, which for three events reads "[{...},
            // {...}, {...}]". They go alongside the client JSON as action parameters of a POST to
            // the submit action.
            val request = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                path = "/lanSdkTelemetryEvents",
                optionalHeaders = mapOf("X-RestLi-Method" to "action"),
                bodyContentType = "application/json",
                queryTunnelingParameters = mapOf("action" to "submit"),
                actionParams = mapOf(
                    "lanSdkClient" to lanSdkClientInJSONFormat,
                    "events" to batch.toString()
                ),
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )

            networkService.execute(
                request,
                object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(
                            "TelemetryServiceImpl",
                            message = { "onSuccess(response: $response)" }
                        )
                    }

                    // The qualified this is needed because a plain this here is the anonymous
                    // listener. Example: if 2 new INFO events wait when a batch of 15 fails, the
                    // queue holds 17 with the old ones first, and the next INFO report makes 18
                    // and flushes all of them.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        // The refused batch goes back to the front, to go out with the next flush.
                        synchronized(this@TelemetryServiceImpl) { eventsBufferQueue.addAll(0, batch) }
                        logger.warn(
                            "TelemetryServiceImpl",
                            message = { "Failed to send events to the server; reason: $reason, httpStatusCode: $httpStatusCode" }
                        )
                    }
                },
                JSONObject::class.java
            )
        }
    }

    /**
     * The lock is held across all three sends, so each copy-and-clear is atomic against concurrent
     * reports. The three launches are independent, so the requests may finish in any order.
     */
    @Synchronized
    override fun forceSendEvents() {
        logger.debug("TelemetryServiceImpl", message = { "forceSendEvents() called" })

        // An empty queue still logs a count of 0, but sendEvents returns without launching
        // anything.
        logger.debug("TelemetryServiceImpl", message = { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
        sendEvents(infoEventsBufferQueue)

        logger.debug("TelemetryServiceImpl", message = { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
        sendEvents(warningEventsBufferQueue)

        logger.debug("TelemetryServiceImpl", message = { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
        sendEvents(criticalEventsBufferQueue)
    }

    @Synchronized
    override fun reportEvent(event: TelemetryEvent, useImmediateDelivery: Boolean) {
        logEvent(event, useImmediateDelivery)

        // Uses the default Json configuration. The encoded object, not the event itself, is what
        // gets buffered and sent.
        val jsonElement = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject

        // Each severity is buffered and flushed once its queue is full or a send is forced
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                infoEventsBufferQueue.add(jsonElement)
                // Reaching 15 triggers a send, which takes the batch out of the queue.
                if (infoEventsBufferQueue.size >= 15 || useImmediateDelivery) {
                    logger.debug("TelemetryServiceImpl", message = { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
                    sendEvents(infoEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.WARNING -> {
                warningEventsBufferQueue.add(jsonElement)
                // Example: the tenth buffered WARNING brings the size to 10 and sends all ten;
                // with useImmediateDelivery, even a single event goes out together with anything
                // queued before it.
                if (warningEventsBufferQueue.size >= 10 || useImmediateDelivery) {
                    logger.debug("TelemetryServiceImpl", message = { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
                    sendEvents(warningEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.CRITICAL -> {
                criticalEventsBufferQueue.add(jsonElement)
                // CRITICAL has the smallest threshold, so the fifth buffered event triggers a
                // send.
                if (criticalEventsBufferQueue.size >= 5 || useImmediateDelivery) {
                    logger.debug("TelemetryServiceImpl", message = { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    /**
     * Not synchronized itself; the clearing runs later in a coroutine. Batches that sendEvents has
     * already launched are not cancelled here.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("TelemetryServiceImpl", message = { "shutdown() called" })
            // Taking the service's lock keeps the clearing from interleaving with a report, a
            // flush or a failed batch's re-insert.
            synchronized(this@TelemetryServiceImpl) {
                infoEventsBufferQueue.clear()
                warningEventsBufferQueue.clear()
                criticalEventsBufferQueue.clear()
            }
        }
    }
}
