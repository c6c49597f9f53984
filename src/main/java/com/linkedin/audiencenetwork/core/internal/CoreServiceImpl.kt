/*
 * Runs the SDK's core service: it shares one system network callback among many user callbacks,
 * tracks app component callbacks, fetches a bidder token, and sets up or tears down this state.
 * initialize and shutdown each launch a coroutine on the default context and run their bodies
 * under the injected mutex, so they take effect one at a time in lock order. The system callback
 * is registered by initialize, unless it is initializing only to shut down, or by the first
 * addNetworkCallback. It is unregistered when the last user is removed or on shutdown. The user
 * set is guarded by its own lock, and every fan-out to users iterates under that lock.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import java.util.Collections
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CoreServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {
    /**
     * Volatile so that isInitialized, called from any thread, sees the value written inside the
     * mutex-held coroutine.
     */
    @Volatile
    private var isCoreServiceInitialized = false
    /**
     * The insertion-ordered set fixes the order in which users are notified, and adding the same
     * callback twice keeps one entry. Iterating it is only safe while holding its lock, which
     * every forwarding method does.
     */
    private val networkCallbackUsers = Collections.synchronizedSet(LinkedHashSet<NetworkCallback>())
    /**
     * Set once registerNetworkCallback passes the permission check, and cleared by
     * unregisterNetworkCallback. A non-null value stops registerNetworkCallback from building and
     * registering a second object.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Not synchronized by itself; every access locks on the list instance.
     */
    private val appComponentCallbacks = mutableListOf<AppComponentCallback>()

    private fun registerNetworkCallback() {
        logger.debug(TAG, { "registerNetworkCallback() called" })
        // One system callback at a time: a registered one already fans out to every user.
        if (networkCallback != null) return
        // Comparing with true treats both a false and a null answer as not granted.
        if (capabilitiesHelper.isPermissionGranted(PERMISSION_ACCESS_NETWORK_STATE) != true) {
            logger.debug(TAG, { "ACCESS_NETWORK_STATE permission not granted, network callback not registered" })
            return
        }
        // Each override calls super and logs, then forwards the event to every user while holding
        // the set's lock. Users are therefore called on the connectivity callback thread, and the
        // set cannot change during a fan-out.
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug(TAG, { "NetworkCallback#onAvailable(network: $network) called" })
                synchronized(networkCallbackUsers) {
                    for (user in networkCallbackUsers) {
                        user.onAvailable(network)
                    }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug(TAG, { "NetworkCallback#onBlockedStatusChanged(network: $network, blocked: $blocked) called" })
                // Blocked-status changes reach users only on API 29 (Q) and above; on lower levels
                // they are logged but not forwarded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        for (user in networkCallbackUsers) {
                            user.onBlockedStatusChanged(network, blocked)
                        }
                    }
                }
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug(TAG, {
                    "NetworkCallback#onCapabilitiesChanged(network: $network, networkCapabilities: $networkCapabilities) called"
                })
                synchronized(networkCallbackUsers) {
                    for (user in networkCallbackUsers) {
                        user.onCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug(TAG, {
                    "NetworkCallback#onLinkPropertiesChanged(network: $network, linkProperties: $linkProperties) called"
                })
                synchronized(networkCallbackUsers) {
                    for (user in networkCallbackUsers) {
                        user.onLinkPropertiesChanged(network, linkProperties)
                    }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logger.debug(TAG, { "NetworkCallback#onLosing(network: $network, maxMsToLive: $maxMsToLive) called" })
                synchronized(networkCallbackUsers) {
                    for (user in networkCallbackUsers) {
                        user.onLosing(network, maxMsToLive)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug(TAG, { "NetworkCallback#onLost(network: $network) called" })
                synchronized(networkCallbackUsers) {
                    for (user in networkCallbackUsers) {
                        user.onLost(network)
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug(TAG, { "NetworkCallback#onUnavailable() called" })
                // Unavailability reaches users only on API 26 (O) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        for (user in networkCallbackUsers) {
                            user.onUnavailable()
                        }
                    }
                }
            }
        }

        // Below API 24, or if the default network callback could not be registered, fall back to a
        // Wi-Fi network request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && registerNetworkCallbackForApi24Plus()) {
            // The default-network registration succeeded, so no Wi-Fi request is added on top of
            // it.
            return
        }
        // For example, on API 23 the version check fails and only Wi-Fi is tracked. On API 30, if
        // registerDefaultNetworkCallback throws, the helper returns false and the code falls back
        // to Wi-Fi as well.
        registerNetworkCallbackForApi21Plus()
    }

    private fun registerNetworkCallbackForApi21Plus() {
        // Listen for changes of Wi-Fi networks when the default network cannot be tracked
        try {
            // Does nothing when no callback has been built; any exception from registration is
            // logged and not rethrown.
            networkCallback?.let {
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build(),
                    it
                )
            }
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register the network callback for Wi-Fi networks" }, e)
        }
    }

    /**
     * Returns true only when a callback exists and registration did not throw. False tells
     * registerNetworkCallback to fall back to the Wi-Fi request.
     */
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        // Listen for changes of the default network
        return try {
            networkCallback?.let {
                // If the ACCESS_NETWORK_STATE permission is not granted, this method throws a SecurityException
                connectivityManager.registerDefaultNetworkCallback(it)
                true
            } ?: false
        } catch (e: SecurityException) {
            logger.warn(TAG, { "SecurityException while registering the default network callback" }, e)
            false
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register the default network callback" }, e)
            false
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn(TAG, { "Failed to unregister the network callback" }, e)
            }
            // The field is cleared even when unregistering throws, so the next
            // registerNetworkCallback builds and registers a fresh callback object.
            networkCallback = null
        }
    }

    /**
     * Wraps the lambda with the logger and the default context, records the wrapper under the
     * list's lock so shutdown can later unregister it, and then registers it with the application
     * context.
     */
    override fun addAppComponentCallback(callback: () -> Unit) {
        AppComponentCallback(
            callback,
            logger,
            defaultCoroutineContext
        ).also { synchronized(appComponentCallbacks) { appComponentCallbacks.add(it) } }.apply {
            appContext.applicationContext.registerComponentCallbacks(this)
        }
    }

    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "addNetworkCallback(callback: $callback) called" })
        // Adding and checking under the set's lock, so concurrent first users cannot both miss
        // the registration.
        synchronized(networkCallbackUsers) {
            networkCallbackUsers.add(callback)
            // Only the first user triggers registration; later users share the callback already
            // registered, as does a first user added after initialize registered it.
            if (networkCallbackUsers.size == 1) {
                registerNetworkCallback()
            }
        }
    }

    /**
     * Switches to the IO context and builds a new BidderTokenProvider on each call. apply returns
     * the token string itself, after a telemetry event is sent with immediate delivery. No event
     * is sent when no component is available.
     */
    override suspend fun fetchBidderToken(): String {
        return withContext(ioCoroutineContext) {
            BidderTokenProvider(
                logger = logger,
                context = appContext,
                coroutineContext = ioCoroutineContext
            ).fetchBase64EncodedBidderToken().apply {
                CoreServiceProvider.component?.telemetryService()?.reportEvent(
                    TelemetryEvent(
                        type = TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                        severity = TelemetryEventSeverity.INFO,
                        timeMillis = System.currentTimeMillis(),
                        message = "Successfully generated Base64 encoded bidder token: $this"
                    ),
                    useImmediateDelivery = true
                )
            }
        }
    }

    /**
     * Returns at once; the outcome arrives later through complete, on the main context.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug(TAG, { "initialize() called" })
        // Each call creates a new scope that no caller holds, so the launched work cannot be
        // cancelled through this class.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "initialize() waiting for lock" })
            // Holding the mutex orders this body against shutdown and other initialize calls, so
            // the flag and the callback registration change together.
            mutex.withLock {
                if (isCoreServiceInitialized) {
                    logger.debug(TAG, { "initialize() called, but already initialized" })
                } else {
                    // The scenario is used only in the debug log below; empty means initialization
                    // for run-time use.
                    var scenario = "" // initialize for run-time use
                    // Check whether we're initializing only to be shut down
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        scenario = "for_shutdown" // initialize for the sake of being shut down
                    } else {
                        // Initialize members for use until/unless shutdown() is called
                        registerNetworkCallback()
                    }
                    // Set in both branches, so complete receives true even when initializing only
                    // for shutdown.
                    isCoreServiceInitialized = true
                    logger.debug(TAG, { "initialize($scenario) success? $isCoreServiceInitialized" })
                }
                // complete runs while the mutex is still held, so a pending shutdown waits until
                // it returns. A second initialize reports the current flag without repeating any
                // setup.
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean {
        return isCoreServiceInitialized
    }

    /**
     * Removing an unknown callback while the set is empty still calls unregisterNetworkCallback,
     * which does nothing when no callback is registered.
     */
    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "removeNetworkCallback(callback: $callback) called" })
        // Under the set's lock, like addNetworkCallback, so a user added meanwhile cannot be left
        // sharing a system callback that this removal then unregisters.
        synchronized(networkCallbackUsers) {
            networkCallbackUsers.remove(callback)
            if (networkCallbackUsers.isEmpty()) {
                unregisterNetworkCallback()
            }
        }
    }

    /**
     * Like initialize, teardown happens asynchronously under the mutex, so this returns before
     * callbacks are unregistered.
     */
    override fun shutdown() {
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "shutdown() called" })
            mutex.withLock {
                isCoreServiceInitialized = false
                // Users are dropped before the system callback is unregistered, so a later
                // addNetworkCallback sees an empty set and registers again.
                networkCallbackUsers.clear()
                unregisterNetworkCallback()
                // Under the list's lock, as callbacks may be added from any thread meanwhile
                synchronized(appComponentCallbacks) {
                    // onEach returns the same list, so clear runs only after every wrapper has
                    // been unregistered from the application context.
                    appComponentCallbacks.onEach {
                        appContext.applicationContext.unregisterComponentCallbacks(it)
                    }.clear()
                }
            }
        }
    }

    private companion object {
        const val TAG = "CoreServiceImpl"
        /**
         * Passed to capabilitiesHelper by name before any system network callback is registered.
         */
        const val PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE"
    }
}
