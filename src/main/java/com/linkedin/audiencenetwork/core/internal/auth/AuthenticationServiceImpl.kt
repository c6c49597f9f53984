/*
 * Turns the configured client API key into the request authentication header.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import javax.inject.Inject

/**
 * [AuthenticationService] that authenticates this client by its API key.
 */
class AuthenticationServiceImpl @Inject constructor(
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String
) : AuthenticationService {
    /**
     * A key that is empty or only whitespace gives no headers, which makes AuthHttpInterceptor
     * block the request; a key "abc" gives one header with value "abc".
     */
    override suspend fun getAuthenticationHeaders(): Map<String, String> =
        if (clientApiKey.isBlank()) emptyMap() else mapOf(API_KEY_HEADER to clientApiKey)

    private companion object {
        const val API_KEY_HEADER = "X-LAN-SDK-API-KEY"
    }
}
