// Stand-in for the SDK's server, which can't be had here: a small HTTP server on 127.0.0.1 that
// records what it receives and answers the telemetry and tracking actions with JSON computed
// from each request.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * One request as the server received it; header names are lower case.
 */
data class ReceivedRequest(val method: String, val pathAndQuery: String, val headers: Map<String, String>, val body: String)

/**
 * Answers `POST /lanSdkTelemetryEvents?action=submit` with the number of events received and
 * `POST /lanSdkTrackingEvents?action=submit` with the tracked event's name; anything else gets 404.
 * The next [refusals] requests are answered with 503.
 */
class LanSdkServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received = CopyOnWriteArrayList<ReceivedRequest>()
    val refusals = AtomicInteger(0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val pathAndQuery = exchange.requestURI.toString()
        received += ReceivedRequest(
            exchange.requestMethod,
            pathAndQuery,
            exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
            body
        )
        val (status, answer) = when {
            refusals.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 -> 503 to """{"message":"refused"}"""
            exchange.requestMethod != "POST" -> 404 to """{"message":"unknown action"}"""
            pathAndQuery == "/lanSdkTelemetryEvents?action=submit" -> 200 to buildJsonObject {
                putJsonObject("value") { put("received", (Json.parseToJsonElement(body).jsonObject["events"] as JsonArray).size) }
            }.toString()
            pathAndQuery == "/lanSdkTrackingEvents?action=submit" -> 200 to buildJsonObject {
                putJsonObject("value") {
                    put("eventName", Json.parseToJsonElement(body).jsonObject["eventInfo"]!!.jsonObject["eventName"]!!.jsonPrimitive.content)
                }
            }.toString()
            else -> 404 to """{"message":"unknown action"}"""
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
