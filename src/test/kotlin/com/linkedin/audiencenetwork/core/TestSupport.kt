/*
 * Shared test helpers. They provide a coroutine context that runs on the main looper, an
 * application accessor and a polling wait that idles that looper. startCore initializes
 * CoreServiceProvider against a server and returns the built component, logged searches ShadowLog,
 * and RecordingListener captures what an HTTP listener received.
 */
package com.linkedin.audiencenetwork.core

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.LanSdkServerStandIn

/** The host app's main context: work posted to the main looper, which [awaitMain] runs. */
val mainCoroutineContext = Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()

/**
 * A getter, so each access returns the application of the current test.
 */
val application: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, unless told not to, until [condition] holds, failing after ten seconds. */
fun awaitMain(idleMainLooper: Boolean = true, condition: () -> Boolean) {
    // The condition is checked before the deadline, so a condition that already holds never fails.
    // Otherwise each round idles the looper when asked, which runs work posted to
    // mainCoroutineContext, then sleeps 10 ms so background threads can progress. check throws
    // IllegalStateException once ten seconds have passed.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        if (idleMainLooper) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts the core as a host app does, against [server]. */
internal fun startCore(
    server: LanSdkServerStandIn,
    clientApiKey: String = "test-api-key",
    handleSdkCrashesGracefully: Boolean = true,
    logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DEBUG
): CoreComponent {
    // Set before initialize so that every request the core makes goes to this server.
    HttpRequestGenerator.baseUrl = server.baseUrl
    var initialized: Boolean? = null
    CoreServiceProvider.initialize(
        application, "1.2.3", clientApiKey, mainCoroutineContext, logcatLoggingLevel,
        handleSdkCrashesGracefully, Gson(), "LanSdkTest"
    ) { initialized = it }
    // Waits for the result callback and fails unless it reported true; after success the component
    // is expected to be set.
    awaitMain { initialized != null }
    check(initialized == true)
    return CoreServiceProvider.component!!
}

/**
 * Substring match over every log line written so far in the test.
 */
fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

/** Keeps what a request's listener received. */
class RecordingListener<T> : HttpResponseListener<T> {
    /**
     * Volatile because the listener can be called on another thread while awaitMain polls these
     * fields on the test thread.
     */
    @Volatile var response: HttpResponse<T>? = null
    @Volatile var failure: Pair<String, Int>? = null
    val done get() = response != null || failure != null

    override fun onSuccess(response: HttpResponse<T>) {
        this.response = response
    }

    override fun onFailure(reason: String, httpStatusCode: Int) {
        failure = reason to httpStatusCode
    }
}
