/*
 * Tests NetworkService.execute against a server: bodies are parsed into JSONObject or plain data
 * classes, and failures arise from a refused request or a body of the wrong shape. It also covers
 * interceptors that see, change or stop requests, the API-key interceptor, and a data-model cache
 * checked with kotlinx.serialization serializers. The send helper wraps execute with a
 * RecordingListener and polls awaitMain until either callback has arrived.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener.Companion.NO_HTTP_STATUS_CODE
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanSdkServerStandIn

/**
 * CachedModel and OtherModel have different fields, so reading one cached entry with the other's
 * serializer exercises the cache's shape check.
 */
@Serializable
data class CachedModel(val name: String, val count: Int)

@Serializable
data class OtherModel(val id: Long)

data class Ack(val value: AckValue)
data class AckValue(val received: Int)
data class Mismatch(val value: String)

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    /**
     * applies is returned from shouldIntercept and proceed goes into the InterceptionResult. Each
     * request interception adds the X-Intercepted header and records "request", and each response
     * records its status code.
     */
    private class RecordingInterceptor(private val applies: Boolean, private val proceed: Boolean) : HttpInterceptor {
        val seen = mutableListOf<String>()
        override fun shouldIntercept(request: HttpRequest) = applies
        override fun intercept(request: HttpRequest): HttpInterceptor.InterceptionResult {
            seen += "request"
            request.headers["X-Intercepted"] = "yes"
            return HttpInterceptor.InterceptionResult(proceed)
        }
        override fun intercept(response: HttpResponse<*>) {
            seen += "response ${response.statusCode}"
        }
    }

    /**
     * A POST whose events array holds two items, which the server acknowledges with received = 2.
     */
    private fun submit(server: LanSdkServerStandIn) = HttpRequest(
        server.baseUrl + "/lanSdkTelemetryEvents?action=submit", HttpRequest.Method.POST,
        body = """{"events":[1,2]}""", bodyContentType = "application/json"
    )

    /**
     * Returns the listener only after it has a response or a failure, so callers can read either
     * field directly.
     */
    private fun <T> NetworkService.send(request: HttpRequest, responseClass: Class<T>, interceptors: List<HttpInterceptor> = emptyList()) =
        RecordingListener<T>().also {
            execute(request, it, responseClass, interceptors)
            awaitMain { it.done }
        }

    @Test
    fun executeDeliversParsedBodiesAndFailures() = LanSdkServerStandIn().use { server ->
        val network = startCore(server).networkService()
        val json = network.send(submit(server), JSONObject::class.java).response!!
        assertEquals(200, json.statusCode)
        assertEquals(2, json.body.getJSONObject("value").getInt("received"))
        assertEquals(AckValue(2), network.send(submit(server), Ack::class.java).response!!.body.value)

        // The server refuses one request, and the listener's failure carries the 503 status; the
        // following Mismatch request gets through but cannot be parsed, so only failure is set.
        server.refusals.set(1)
        assertEquals(503, network.send(submit(server), JSONObject::class.java).failure!!.second)
        val unparsable = network.send(submit(server), Mismatch::class.java)
        assertNull(unparsable.response)
        assertNotNull(unparsable.failure)
    }

    @Test
    fun interceptorsSeeApplicableRequestsAndTheirResponsesAndCanStopThem() = LanSdkServerStandIn().use { server ->
        val network = startCore(server).networkService()
        val applicable = RecordingInterceptor(applies = true, proceed = true)
        val skipped = RecordingInterceptor(applies = false, proceed = false)
        // The header added by the applicable interceptor reaches the server, whose recorded header
        // names are looked up in lower case.
        assertNotNull(network.send(submit(server), JSONObject::class.java, listOf(applicable, skipped)).response)
        assertEquals("yes", server.received.single().headers["x-intercepted"])
        assertEquals(listOf("request", "response 200"), applicable.seen)
        // An interceptor whose shouldIntercept is false sees neither the request nor its response.
        assertTrue(skipped.seen.isEmpty())

        // applicable runs first and lets the request through, but stopping returns false. The
        // request is never sent, the server's count stays at one, and the listener fails with
        // NO_HTTP_STATUS_CODE.
        val stopping = RecordingInterceptor(applies = true, proceed = false)
        val stopped = network.send(submit(server), JSONObject::class.java, listOf(applicable, stopping))
        assertEquals(NO_HTTP_STATUS_CODE, stopped.failure!!.second)
        assertEquals(1, server.received.size)
    }

    @Test
    fun theAuthenticatedInterceptorSendsTheApiKeyAndStopsWithoutOne() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        // The interceptor sends startCore's default key in the x-lan-sdk-api-key header.
        val sent = component.networkService().send(submit(server), JSONObject::class.java, listOf(component.authHttpInterceptor()))
        assertNotNull(sent.response)
        assertEquals("test-api-key", server.received.single().headers["x-lan-sdk-api-key"])

        // A blank key makes the interceptor stop the request, so the server still has only the
        // earlier request.
        val keyless = startCore(server, clientApiKey = " ")
        val stopped = keyless.networkService().send(submit(server), JSONObject::class.java, listOf(keyless.authHttpInterceptor()))
        assertEquals(NO_HTTP_STATUS_CODE, stopped.failure!!.second)
        assertEquals(1, server.received.size)
    }

    @Test
    fun dataModelsAreCachedRemovedAndCheckedForShape() = LanSdkServerStandIn().use { server ->
        val network = startCore(server).networkService()
        network.putDataModelInCache("model", CachedModel.serializer(), CachedModel("a", 1))
        assertEquals(CachedModel("a", 1), network.getCachedDataModel("model", CachedModel.serializer()))
        // In graceful mode, reading with the wrong serializer gives null; remove returns true once
        // and then false, and a later get is null.
        assertNull(network.getCachedDataModel("model", OtherModel.serializer()))
        assertTrue(network.removeDataFromCache("model"))
        assertFalse(network.removeDataFromCache("model"))
        assertNull(network.getCachedDataModel("model", CachedModel.serializer()))

        // A strict core throws SerializationException on the same shape mismatch.
        val strict = startCore(server, handleSdkCrashesGracefully = false).networkService()
        strict.putDataModelInCache("model", CachedModel.serializer(), CachedModel("b", 2))
        assertThrows(SerializationException::class.java) { strict.getCachedDataModel("model", OtherModel.serializer()) }
        // Ends the lambda with Unit so that the test method returns Unit, as JUnit requires,
        // instead of the exception returned by assertThrows.
        Unit
    }
}
