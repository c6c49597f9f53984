package com.linkedin.audiencenetwork.core.networking

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy

/**
 * Sends the SDK's requests and caches its data models.
 */
interface NetworkService {
    /**
     * complete receives whether initialization succeeded; CoreServiceProvider calls this only
     * after the core service reports.
     */
    fun initialize(complete: (Boolean) -> Unit)
    fun isInitialized(): Boolean
    /**
     * Takes at most one interceptor; the list overload below takes several.
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null,
    )
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    )
    /**
     * Returns null when no model is given back for key.
     */
    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    /**
     * @param ttl the entry's expiry time in milliseconds since the epoch; null never expires.
     */
    @Throws(SerializationException::class)
    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long? = null)
    fun removeDataFromCache(key: String): Boolean
    fun shutdown()
}
