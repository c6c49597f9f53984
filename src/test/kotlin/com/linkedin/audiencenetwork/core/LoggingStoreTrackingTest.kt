/*
 * Tests the logcat logger's level filter, non-fatal error handling in graceful and strict modes,
 * the per-module key-value store, and delivery of tracking events. Each test starts the core
 * against a server, takes a service from the CoreComponent, and checks its effects through
 * ShadowLog or the requests the server recorded.
 */
package com.linkedin.audiencenetwork.core

import android.util.Log
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.LanSdkServerStandIn

/**
 * A plain data class that is stored through Gson; data-class equality lets assertEquals compare
 * field values after a round trip.
 */
data class Stored(val name: String, val count: Int)

@RunWith(RobolectricTestRunner::class)
class LoggingStoreTrackingTest {
    @Test
    fun theLoggerWritesAtEachPriorityFromItsLevelOn() = LanSdkServerStandIn().use { server ->
        val logger = startCore(server, logcatLoggingLevel = LogcatLoggingLevel.INFO).logcatLogger()
        // At INFO level the debug message lambda must not even be invoked, so the flag stays
        // false.
        var debugMessageBuilt = false
        logger.debug("Tag", { debugMessageBuilt = true; "debug" })
        logger.info("Tag", { "info" })
        logger.warn("Tag", { "warn" })
        logger.error("Tag", { "error" }, IllegalStateException("cause"))

        // Lines land under the prefix that startCore passes ("LanSdkTest") joined to the module
        // name. The "Tag: " filter drops the core's own log lines, leaving just this test's three
        // lines in priority order.
        val written = ShadowLog.getLogsForTag("LanSdkTest-CORE_MODULE").filter { it.msg.startsWith("Tag: ") }
        assertFalse(debugMessageBuilt)
        assertEquals(listOf(Log.INFO, Log.WARN, Log.ERROR), written.map { it.type })
        assertEquals("Tag: info", written[0].msg)
        // The error line carries the throwable's class name and message in its text.
        assertTrue(written[2].msg.contains("IllegalStateException: cause"))
    }

    @Test
    fun nonFatalErrorsAreReportedWhenHandledGracefullyAndThrownOtherwise() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        // With graceful handling (startCore's default), the call logs and queues a telemetry event
        // instead of throwing. The forced send then posts it with type NON_FATAL_ERROR, severity
        // CRITICAL and the tagged message.
        component.liUncaughtExceptionHandler().reportNonFatalAndThrowInDebug("Tag", { "survived" })
        assertTrue(logged("Tag: survived"))
        component.telemetryService().forceSendEvents()
        awaitMain { server.received.isNotEmpty() }
        val event = JSONObject(server.received.single().body).getJSONArray("events").getJSONObject(0)
        assertEquals(listOf("NON_FATAL_ERROR", "CRITICAL", "Tag: survived"), listOf("type", "severity", "message").map { event.getString(it) })

        // A second core started in strict mode throws instead. A message-only call throws
        // IllegalStateException, while a supplied exception is rethrown as the same instance.
        val strict = startCore(server, handleSdkCrashesGracefully = false).liUncaughtExceptionHandler()
        assertThrows(IllegalStateException::class.java) { strict.reportNonFatalAndThrowInDebug("Tag", { "fatal" }) }
        val cause = IllegalArgumentException("cause")
        assertSame(cause, assertThrows(IllegalArgumentException::class.java) { strict.reportNonFatalAndThrowInDebug("Tag", exception = cause) })
    }

    @Test
    fun theKeyValueStoreKeepsValuesPerModule() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        val store = component.keyValueStore()
        // Builds another store for the same application under a chosen module name with its own
        // Mutex. Reading under CORE_MODULE sees the component's value and OTHER_MODULE sees
        // nothing, so stored values are keyed by module name.
        fun storeOf(moduleName: String) = KeyValueStoreImpl(
            application, moduleName, component.logcatLogger(), Dispatchers.IO, component.liUncaughtExceptionHandler(), Mutex(), Gson()
        )
        runBlocking {
            store.put("key", Stored("a", 1))
            assertEquals(Stored("a", 1), store.get("key", Stored::class.java))
            assertEquals(Stored("a", 1), storeOf("CORE_MODULE").get("key", Stored::class.java))
            assertNull(storeOf("OTHER_MODULE").get("key", Stored::class.java))
            // remove reports true only while the key exists, so the second call returns false.
            assertTrue(store.remove("key"))
            assertFalse(store.remove("key"))
            assertNull(store.get("key", Stored::class.java))

            // A string cannot be read back as Stored: get returns null and logs "Unreadable value
            // under text" instead of throwing.
            store.put("text", "not an object")
            assertNull(store.get("text", Stored::class.java))
        }
        assertTrue(logged("Unreadable value under text"))
    }

    @Test
    fun trackingEventsReachTheServerWithTheirHeadersAndDefaults() = LanSdkServerStandIn().use { server ->
        val eventInfo = EventInfo(eventName = "ad_click", topicName = "topic")
        startCore(server).trackingService().sendTrackingEvent(eventInfo)
        // The "Sent ad_click" log line marks completion, so the server holds exactly one request
        // afterwards.
        awaitMain { logged("Sent ad_click") }

        val request = server.received.single()
        assertEquals("/lanSdkTrackingEvents?action=submit", request.pathAndQuery)
        assertEquals("action", request.headers["x-restli-method"])
        val body = JSONObject(request.body)
        assertEquals(eventInfo.sdkId, body.getJSONObject("eventInfo").getString("appId"))
        assertEquals("Android", body.getJSONObject("mobileHeader").getString("osName"))
        assertEquals("UNKNOWN", body.getJSONObject("requestHeader").getString("pageKey"))
        assertTrue(body.getJSONObject("eventHeader").getLong("time") > 0)
    }
}
