/*
 * Tests how telemetry batches events and posts them to the server. Events are buffered until a
 * batch fills, an immediate delivery is requested or a send is forced. The batches helper rebuilds
 * each posted batch from the server's recorded requests, so tests can check that every event goes
 * out exactly once across in-flight batches, concurrent reporters and a refused request. It also
 * decodes a bidder token and checks the telemetry it triggers.
 */
package com.linkedin.audiencenetwork.core

import android.util.Base64
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanSdkServerStandIn

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * A NON_FATAL_ERROR event with a fixed value; severity defaults to INFO, which the batching
     * tests rely on to keep events queued.
     */
    private fun event(message: String, severity: TelemetryEventSeverity = TelemetryEventSeverity.INFO) =
        TelemetryEvent(TelemetryEventType.NON_FATAL_ERROR, severity, 1L, message)

    /** The batches that the server received, each as the events' messages. */
    private fun LanSdkServerStandIn.batches(field: String = "message") = received
        .filter { it.pathAndQuery == "/lanSdkTelemetryEvents?action=submit" }
        .map { request ->
            Json.parseToJsonElement(request.body).jsonObject["events"]!!.jsonArray
                .map { it.jsonObject[field]!!.jsonPrimitive.content }
        }

    @Test
    fun aFullQueuePostsExactlyTheReportedEvents() = LanSdkServerStandIn().use { server ->
        val telemetry = startCore(server).telemetryService()
        // Fourteen INFO events stay queued, with nothing posted after 300 ms. The fifteenth makes
        // the service post all fifteen in one batch, in the order they were reported.
        repeat(14) { telemetry.reportEvent(event("info $it")) }
        Thread.sleep(300)
        assertTrue(server.received.isEmpty())

        telemetry.reportEvent(event("info 14"))
        awaitMain { server.batches().isNotEmpty() }
        assertEquals(listOf((0..14).map { "info $it" }), server.batches())
        val request = server.received.single()
        assertEquals("action", request.headers["x-restli-method"])
        // The client version is the "1.2.3" that startCore passes in.
        assertEquals("1.2.3", JSONObject(request.body).getJSONObject("lanSdkClient").getString("clientVersion"))
    }

    @Test
    fun immediateAndForcedSendsWhileABatchIsInFlightSendEachEventOnce() = LanSdkServerStandIn().use { server ->
        val telemetry = startCore(server).telemetryService()
        repeat(15) { telemetry.reportEvent(event("info $it")) }
        // Waits for the first batch without idling the main looper before the next events are
        // reported.
        awaitMain(idleMainLooper = false) { server.batches().size == 1 }

        // The immediate event, the warning, and the forced send together give three batches in
        // total. The second forced send finds nothing queued and adds none. The sorted comparison
        // ignores order but catches any loss or duplicate among the seventeen messages.
        telemetry.reportEvent(event("immediate"), useImmediateDelivery = true)
        telemetry.reportEvent(event("warning", TelemetryEventSeverity.WARNING))
        telemetry.forceSendEvents()
        awaitMain { server.batches().size == 3 }
        telemetry.forceSendEvents()
        Thread.sleep(300)

        assertEquals(3, server.batches().size)
        assertEquals(((0..14).map { "info $it" } + "immediate" + "warning").sorted(), server.batches().flatten().sorted())
    }

    @Test
    fun eventsReportedFromSeveralThreadsAtOnceEachGoOutOnce() = LanSdkServerStandIn().use { server ->
        val telemetry = startCore(server).telemetryService()
        // Four threads each report their own block of 150 distinct messages, 600 in all. After
        // join and a forced send, the sorted comparison shows that each one arrived exactly once.
        val reported = (0 until 4).flatMap { thread -> (0 until 150).map { "event $thread-$it" } }
        val threads = reported.chunked(150).map { messages ->
            Thread { messages.forEach { telemetry.reportEvent(event(it)) } }.apply { start() }
        }
        threads.forEach { it.join() }
        telemetry.forceSendEvents()
        awaitMain { server.batches().flatten().size >= reported.size }
        assertEquals(reported.sorted(), server.batches().flatten().sorted())
    }

    @Test
    fun aRefusedBatchGoesOutOnceWithTheNextFlush() = LanSdkServerStandIn().use { server ->
        val telemetry = startCore(server).telemetryService()
        // The server refuses one request, so the immediate CRITICAL event fails. It stays queued
        // and goes out again once, together with "later", in the next flush.
        server.refusals.set(1)
        telemetry.reportEvent(event("refused", TelemetryEventSeverity.CRITICAL), useImmediateDelivery = true)
        awaitMain { logged("Failed to send events to the server") }

        telemetry.reportEvent(event("later", TelemetryEventSeverity.CRITICAL))
        telemetry.forceSendEvents()
        awaitMain { server.batches().size == 2 }
        assertEquals(listOf(listOf("refused"), listOf("refused", "later")), server.batches())
    }

    @Test
    fun theBidderTokenDecodesToThisAppsSignalsAndIsReported() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        val token = runBlocking { component.coreService().fetchBidderToken() }

        // The token is Base64 text without line wrapping that decodes to JSON describing this app.
        // Fetching it also posts a BIDDER_TOKEN_GENERATION_COMPLETE event, and the assertion
        // requires that to be the only event sent.
        val signals = JSONObject(String(Base64.decode(token, Base64.NO_WRAP)))
        assertEquals(application.packageName, signals.getString("packageName"))
        assertEquals("Android", signals.getString("osName"))
        awaitMain { server.batches("type").flatten() == listOf("BIDDER_TOKEN_GENERATION_COMPLETE") }
    }
}
