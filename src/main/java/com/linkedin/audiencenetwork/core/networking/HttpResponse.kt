package com.linkedin.audiencenetwork.core.networking

/**
 * A response, its body parsed as the type that the request asked for.
 */
data class HttpResponse<T>(
    val statusCode: Int,
    val body: T,
    val headers: Map<String, String> = emptyMap()
)
