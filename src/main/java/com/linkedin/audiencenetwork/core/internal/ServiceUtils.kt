package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Helpers shared by the SDK's services.
 */
object ServiceUtils {
    /**
     * The flag's SharedPreferences file and key; when either is absent, isInitializedForShutdown
     * returns false.
     */
    private const val INIT_FOR_SHUTDOWN_SHARED_PREFERENCES = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN = "initialization_for_shutdown"

    /**
     * @return whether the services are initialized only to be shut down.
     */
    fun isInitializedForShutdown(context: Context): Boolean =
        context.getSharedPreferences(INIT_FOR_SHUTDOWN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(INITIALIZATION_FOR_SHUTDOWN, false)
}
