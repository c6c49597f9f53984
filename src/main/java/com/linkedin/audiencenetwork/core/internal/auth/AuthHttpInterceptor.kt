/*
 * Attaches the API-key headers to every request bound for the SDK's server, and vetoes a request
 * when no headers are available. The network service asks shouldIntercept first, then calls
 * intercept(request) before sending and intercept(response) afterwards. The response step only
 * logs the status.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking

/**
 * Adds the authentication headers to the requests for the SDK's server; a request that can't be
 * authenticated is not sent.
 */
class AuthHttpInterceptor(
    private val logger: Logger,
    private val authenticationService: Provider<AuthenticationService>,
    private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {
    /**
     * A plain prefix check, so it follows whatever baseUrl holds at call time; requests to other
     * hosts pass untouched.
     */
    override fun shouldIntercept(request: HttpRequest): Boolean =
        request.url.startsWith(HttpRequestGenerator.baseUrl)

    override fun intercept(request: HttpRequest): HttpInterceptor.InterceptionResult {
        // Blocks the calling thread until the suspend call completes on the IO context; the
        // Provider resolves the service only here, on each request.
        val headers = runBlocking(ioCoroutineContext) {
            authenticationService.get().getAuthenticationHeaders()
        }
        logger.debug(TAG, { "intercept(${request.url}) adds ${headers.size} authentication headers" })
        request.headers.putAll(headers)
        // An empty map, such as the one a blank API key yields, returns proceed = false, so the
        // request is not sent.
        return HttpInterceptor.InterceptionResult(proceed = headers.isNotEmpty())
    }

    override fun intercept(response: HttpResponse<*>) {
        logger.debug(TAG, { "intercept(response: ${response.statusCode})" })
    }

    private companion object {
        const val TAG = "AuthHttpInterceptor"
    }
}
