/*
 * Builds the SDK's core dependency graph and starts its services in a fixed order. The Volley
 * network service is created first, because the component takes it as a dependency. It then
 * receives its helpers from that component. Only after that is the component published and the
 * core and network services initialized, one after the other.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * The start of the SDK's core: builds its component and initializes its services.
 */
object CoreServiceProvider {
    /**
     * The component that [initialize] built; null before.
     */
    @Volatile
    internal var component: CoreComponent? = null

    /**
     * @param complete receives true once the core service and the network service are initialized.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        mainCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        gson: Gson,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        val networkService = VolleyNetworkServiceImpl(
            appContext, gson, Dispatchers.Default, Dispatchers.IO, mainCoroutineContext
        )
        // Passes the same dispatchers the network service got: Default for computation, IO for
        // blocking work, and the caller's context as main.
        val coreComponent = DaggerCoreComponent.factory().create(
            appContext, clientVersion, clientApiKey, networkService, Dispatchers.Default,
            mainCoroutineContext, Dispatchers.IO, logcatLoggingLevel, handleSdkCrashesGracefully, gson, prefixTag
        )
        // Must follow the component's creation, since these helpers come from it, and must come
        // before networkService.initialize.
        networkService.inject(
            coreComponent.liUncaughtExceptionHandler(),
            coreComponent.logcatLogger(),
            coreComponent.telemetryService(),
            coreComponent.mutex(),
            coreComponent.clock()
        )
        // Published before initialization starts, so code run during the services' initialize can
        // already reach the component; a second call to initialize replaces it.
        component = coreComponent
        // The network service starts only after the core service reports back, whatever that
        // result is. complete gets true only if both succeed; for example, true then false gives
        // false.
        coreComponent.coreService().initialize { coreServiceInitialized ->
            networkService.initialize { networkServiceInitialized ->
                complete(coreServiceInitialized && networkServiceInitialized)
            }
        }
    }
}
