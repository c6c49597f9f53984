package com.linkedin.audiencenetwork.core.networking

/**
 * Sees the requests that it applies to before they are sent, and their responses.
 */
interface HttpInterceptor {
    /**
     * Decides per request whether this interceptor applies; the proceed rule below covers only the
     * applicable ones.
     */
    fun shouldIntercept(request: HttpRequest): Boolean

    /**
     * May change the request, such as its headers; the request is sent only if every applicable
     * interceptor proceeds.
     */
    fun intercept(request: HttpRequest): InterceptionResult
    fun intercept(response: HttpResponse<*>)

    /**
     * Whether the intercepted request may be sent.
     */
    data class InterceptionResult(val proceed: Boolean)
}
