/*
 * Sends HTTP requests through a Volley request queue and uses that queue's cache to store data
 * models as JSON. Each request is wrapped with a listener that gives a successful response to the
 * matching interceptors and then to the caller. Interceptors can also block a request before it is
 * queued. inject must run before initialize or any other call, because the logger, mutex, clock,
 * telemetry and handler are lateinit and throw if read before they are set. initialize and
 * shutdown run asynchronously on the IO context and change a volatile flag that isInitialized
 * reads.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

/**
 * [NetworkService] implemented with the Android Volley library
 */
internal class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
) : NetworkService {
    /**
     * The queue is created when the object is constructed, so every method has a queue even before
     * initialize runs; only initialize calls start on it.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(appContext)
    @Volatile private var isVolleyNetworkServiceInitialized = false
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    private lateinit var telemetryService: TelemetryService
    private lateinit var mutex: Mutex
    private lateinit var clock: Clock

    /**
     * @see NetworkService.initialize
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Starting to initialize the VolleyNetworkService" })
            // The injected mutex makes concurrent initialize calls take turns, so the check and
            // set of the flag happen once; a repeated call only logs and still reports true.
            mutex.withLock {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(TAG, { "VolleyNetworkService initialize was called multiple times" })
                } else {
                    // The scenario stays empty on the normal path and is used only in the debug
                    // log below.
                    var initializeScenario = ""
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        // Initialized only for shutdown, so the queue is not started
                        initializeScenario = "for_shutdown"
                    } else {
                        queue.start()
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(TAG, { "initialize($initializeScenario) success? $isVolleyNetworkServiceInitialized" })
                }
                // complete is called on the main context while the lock is still held, so a slow
                // callback delays any other initialize waiting on the mutex.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            }
        }
    }

    /**
     * Injects dependencies into VolleyNetworkServiceImpl
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock,
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }

    /**
     * @see NetworkService.isInitialized
     */
    override fun isInitialized(): Boolean {
        // This reads the volatile flag directly, so it can return false while an initialize
        // coroutine is still pending or after shutdown has cleared it.
        return isVolleyNetworkServiceInitialized
    }

    /**
     * @see NetworkService.execute
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?,
    ) {
        // A null interceptor becomes an empty list, so the list overload takes its direct queueing
        // path.
        val httpInterceptors =
            if (httpInterceptor == null) {
                emptyList()
            } else {
                listOf(httpInterceptor)
            }
        execute(request, listener, responseClass, httpInterceptors)
    }

    /**
     * @see NetworkService.execute
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    ) {
        logger.debug(TAG, { "execute(${request.url}) called" })
        // Failures go straight to the caller's listener; successes first go through the
        // interceptors.
        val responseListener =
            object : HttpResponseListener<T> {
                override fun onFailure(
                    reason: String,
                    httpStatusCode: Int,
                ) {
                    listener.onFailure(reason, httpStatusCode) // return a failure for this response
                }

                override fun onSuccess(response: HttpResponse<T>) {
                    // On success every interceptor that intercepts this request gets the response
                    httpInterceptors.forEach {
                        // shouldIntercept is asked again for the response, so an interceptor that
                        // matched the request but now returns false does not receive the response.
                        if (it.shouldIntercept(request)) {
                            it.intercept(response)
                        }
                    }
                    listener.onSuccess(response)
                }
            }

        // The Volley request is built before the interceptor decision, so a blocked request is
        // created but never added to the queue.
        val volleyRequest =
            VolleyHttpRequest(
                request,
                responseListener,
                responseClass,
                liUncaughtExceptionHandler,
                logger,
                gson,
                ioCoroutineContext,
                telemetryService,
            )
        if (httpInterceptors.isEmpty()) {
            logger.debug(TAG, { "There is no HttpInterceptor, adding the request to RequestQueue" })
            logger.debug(TAG, { "Executing network request: $request" })
            queue.add(volleyRequest)
        } else {
            // Applicable interceptor means that an interceptor should be triggered when the request triggers certain interceptors
            val hasAnyApplicableInterceptor = httpInterceptors.any { it.shouldIntercept(request) }
            if (!hasAnyApplicableInterceptor) {
                logger.debug(TAG, { "There is no HttpInterceptor that should intercept this request, adding the request to RequestQueue" })
                logger.debug(TAG, { "Executing network request: $request" })
                queue.add(volleyRequest)
            } else {
                // Check if the HttpInterceptor wants to proceed in executing the HttpRequest
                val shouldProceed =
                    httpInterceptors.all {
                        if (it.shouldIntercept(request)) {
                            it.intercept(request).proceed
                        } else {
                            true // Continue without blocking, since this HttpInterceptor doesn't intercept the request.
                        }
                    }
                if (shouldProceed) {
                    logger.debug(TAG, { "All of the HttpInterceptors want to proceed, adding the request to RequestQueue with headers: ${request.headers}" })
                    logger.debug(TAG, { "Executing network request: $request" })
                    queue.add(volleyRequest)
                } else {
                    logger.warn(TAG, {
                        "One of the HttpInterceptors doesn't want to proceed, returning the request"
                    })
                    // A blocked request is reported on the caller's thread through the original
                    // listener, not the wrapper, so no interceptor sees this failure.
                    listener.onFailure(
                        "One of the HttpInterceptors doesn't want to proceed, request is returned",
                    )
                }
            }
        }
    }

    override fun <T> getCachedDataModel(
        key: String,
        deserializer: DeserializationStrategy<T>,
    ): T? =
        try {
            // A missing key or an entry with no data returns null; otherwise the bytes are read as
            // UTF-8 JSON, the same form putDataModelInCache writes.
            queue.cache.get(key)?.data?.decodeToString()?.let { cachedJson ->
                Json.decodeFromString(deserializer, cachedJson)
            }
        } catch (e: SerializationException) {
            // JSON that cannot be decoded is reported as non-fatal, and the method returns null as
            // if nothing were cached.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, exception = e)
            null
        }

    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long?,
    ) {
        queue.cache.put(
            key,
            Cache.Entry().apply {
                // The value is stored as UTF-8 bytes of its JSON text, which getCachedDataModel
                // decodes back with the matching deserializer.
                data = Json.encodeToString(serializer, value).encodeToByteArray()
                // The last-modified time comes from the injected clock rather than the system
                // time.
                lastModified = clock.getCurrentTimestamp().getTimestampInMillis()
                // Volley treats ttl as an absolute expiry time in epoch milliseconds, not a
                // duration, so a null ttl becomes Long.MAX_VALUE and the entry never expires.
                this.ttl = ttl ?: Long.MAX_VALUE
            },
        )
    }

    override fun removeDataFromCache(key: String): Boolean {
        // The lookup and the removal are separate cache calls, so true means the entry existed
        // when it was looked up.
        if (queue.cache.get(key) == null) {
            return false
        } else {
            queue.cache.remove(key)
            return true
        }
    }

    override fun shutdown() {
        // Shutdown returns before the flag is cleared. It does not take the mutex, so it can
        // interleave with a pending initialize.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Starting to shutdown the VolleyNetworkService" })
            // The flag is cleared before the queue is stopped, so isInitialized turns false before
            // the dispatchers stop.
            isVolleyNetworkServiceInitialized = false
            // stop the queue's dispatchers
            queue.stop()
        }
    }

    private companion object {
        /**
         * This tag marks every log line and non-fatal report from this class.
         */
        const val TAG = "VolleyNetworkServiceImpl"
    }
}
