package com.linkedin.audiencenetwork.core

import android.Manifest
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanSdkServerStandIn

/**
 * The host app's part, run by name (it is left out of the default test run): starts the core
 * against the server stand-in, fetches a bidder token and shows what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    @Test
    fun run() = LanSdkServerStandIn().use { server ->
        HttpRequestGenerator.baseUrl = server.baseUrl
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Null until the init callback reports. That callback runs on the main looper, which
        // awaitMain drives.
        var initialized: Boolean? = null
        CoreServiceProvider.initialize(
            application, "1.0.0", "example-api-key", mainCoroutineContext, LogcatLoggingLevel.INFO,
            true, Gson(), "ExampleHostApp"
        ) { initialized = it }
        awaitMain { initialized != null }
        println("initialized: $initialized")

        val token = runBlocking { CoreServiceProvider.component!!.coreService().fetchBidderToken() }
        println("bidder token: $token")
        // The token is Base64 (NO_WRAP) of the signals JSON, decoded here only for display.
        println("bidder token decoded: ${String(Base64.decode(token, Base64.NO_WRAP))}")
        // Requests go out asynchronously, so the test waits for at least one before printing.
        awaitMain { server.received.isNotEmpty() }
        server.received.forEach { println("server received: ${it.method} ${it.pathAndQuery} ${it.body}") }
    }
}
