/*
 * Tests how the core service handles network callbacks and app component callbacks. Each test
 * grants or withholds ACCESS_NETWORK_STATE, starts the core with startCore against a fresh server,
 * and then inspects the callbacks that the shadow ConnectivityManager holds. User callbacks added
 * through addNetworkCallback share one system registration, which fans events out to them; the
 * registration is removed when the last user is removed or on shutdown. A shared-preferences flag
 * makes a later initialization skip registration. Component callbacks run on memory events and
 * also flush buffered telemetry.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import standin.LanSdkServerStandIn

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    /**
     * A getter rather than a stored value, so each assertion reads the shadow's current callback
     * list after shutdown or removal.
     */
    private val systemCallbacks
        get() = shadowOf(application.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * Every instance appends "<name> <event>" to one shared list, so a single list records the
     * delivery order across both users.
     */
    private class RecordingUser(private val name: String, private val events: MutableList<String>) : NetworkCallback() {
        override fun onAvailable(network: Network) { events += "$name available" }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) { events += "$name capabilities" }
        override fun onLost(network: Network) { events += "$name lost" }
    }

    /**
     * Tests that expect a system registration call this before startCore; the no-permission test
     * leaves it out.
     */
    private fun grantNetworkState() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

    @Test
    fun shutdownUndoesInitializeAndForShutdownInitializesWithoutRegistering() = LanSdkServerStandIn().use { server ->
        grantNetworkState()
        val coreService = startCore(server).coreService()
        // Starting the core alone registers exactly one system callback, before any user callback
        // has been added.
        assertEquals(1, systemCallbacks.size)
        var componentCallbackRuns = 0
        // Two distinct lambdas are added, so each one would count separately; the count must stay
        // zero after shutdown.
        coreService.addAppComponentCallback { componentCallbackRuns++ }
        coreService.addAppComponentCallback { componentCallbackRuns++ }

        coreService.shutdown()
        // The test polls instead of asserting right away, so it does not rely on shutdown
        // finishing synchronously. Both the initialized flag and the system registration must be
        // gone.
        awaitMain { !coreService.isInitialized() && systemCallbacks.isEmpty() }
        Thread.sleep(200) // the component callbacks are unregistered right after the network callback
        // A low-memory signal would run any component callback that is still registered; a count
        // of zero after the pause shows that both were unregistered.
        application.onLowMemory()
        Thread.sleep(200)
        assertEquals(0, componentCallbackRuns)

        // commit() writes synchronously, so the flag is stored before the second startCore reads
        // it; with the flag set, initialization succeeds but registers no network callback.
        application.getSharedPreferences("init_for_shutdown_shared_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("initialization_for_shutdown", true).commit()
        assertTrue(startCore(server).coreService().isInitialized())
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun eachUserReceivesEachEventOnceInOrderAndTheLastRemovalUnregisters() = LanSdkServerStandIn().use { server ->
        grantNetworkState()
        val coreService = startCore(server).coreService()
        val events = mutableListOf<String>()
        val first = RecordingUser("first", events)
        val second = RecordingUser("second", events)
        // first is added twice; the expected list below shows it once per event, so a duplicate
        // add neither doubles delivery nor adds a system registration.
        coreService.addNetworkCallback(first)
        coreService.addNetworkCallback(second)
        coreService.addNetworkCallback(first)
        assertEquals(1, systemCallbacks.size)

        val network = ShadowNetwork.newInstance(7)
        // Each system callback is driven by hand to play the platform's part. The expected order
        // is grouped by event, and within each event by the order in which users were added.
        systemCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
            it.onLost(network)
        }
        assertEquals(
            listOf("first available", "second available", "first capabilities", "second capabilities", "first lost", "second lost"),
            events
        )

        // second still uses the shared registration, so removing first keeps it; removing second,
        // the last user, unregisters it.
        coreService.removeNetworkCallback(first)
        assertEquals(1, systemCallbacks.size)
        coreService.removeNetworkCallback(second)
        assertTrue(systemCallbacks.isEmpty())
    }

    /** A device below API 24 has no default network callback: calling it throws, as this shadow does. */
    @Implements(ConnectivityManager::class)
    class ShadowConnectivityManagerBeforeApi24 : ShadowConnectivityManager() {
        @Implementation
        override fun registerDefaultNetworkCallback(networkCallback: NetworkCallback): Unit = throw NoSuchMethodError()
    }

    @Test
    @Config(shadows = [ShadowConnectivityManagerBeforeApi24::class])
    fun belowApi24TheCallbackIsRegisteredForWiFiNetworks() = LanSdkServerStandIn().use { server ->
        grantNetworkState()
        // SDK_INT is saved and forced to M through reflection, and the finally block restores it
        // even if startCore throws, so later tests see the real value. With the default-network
        // method throwing, the check asserts only that one callback was still registered.
        val sdkInt = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            startCore(server)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        assertEquals(1, systemCallbacks.size)
    }

    @Test
    fun withoutNetworkStatePermissionNoCallbackIsRegistered() = LanSdkServerStandIn().use { server ->
        val coreService = startCore(server).coreService()
        coreService.addNetworkCallback(NetworkCallback())
        assertTrue(coreService.isInitialized())
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun componentCallbacksRunTheCallbackAndFlushTelemetry() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        var trims = 0
        component.coreService().addAppComponentCallback { trims++ }
        // A WARNING event is buffered and not sent, as the next assertion confirms.
        component.telemetryService().reportEvent(
            TelemetryEvent(TelemetryEventType.NON_FATAL_ERROR, TelemetryEventSeverity.WARNING, 1L, "buffered")
        )
        assertFalse(server.received.any { it.body.contains("buffered") })

        // The trim-memory signal must both run the component callback and flush the buffered
        // event; the test waits for both. A later onLowMemory runs the callback a second time.
        application.onTrimMemory(80)
        awaitMain { trims == 1 && server.received.any { it.body.contains("buffered") } }
        application.onLowMemory()
        awaitMain { trims == 2 }
    }
}
