/*
 * Forwards the application's memory and configuration callbacks to one callback, which runs
 * asynchronously on the given coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [callback] on [coroutineContext] whenever the application gets a component callback.
 */
class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    private val coroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    private fun runCallback(event: String) {
        logger.debug(TAG, { "$event called" })
        // Each event launches in a fresh scope that nothing cancels or awaits, so the system
        // callback returns at once and runs of the callback from several events can overlap.
        CoroutineScope(coroutineContext).launch { callback() }
    }

    /**
     * The trim level only appears in the log; the callback gets no argument.
     */
    override fun onTrimMemory(level: Int) = runCallback("onTrimMemory(level: $level)")

    override fun onConfigurationChanged(newConfig: Configuration) = runCallback("onConfigurationChanged()")

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() = runCallback("onLowMemory()")

    private companion object {
        const val TAG = "AppComponentCallback"
    }
}
