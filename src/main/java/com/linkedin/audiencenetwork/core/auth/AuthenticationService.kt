package com.linkedin.audiencenetwork.core.auth

/**
 * Authenticates the requests of this client to the SDK's server.
 */
interface AuthenticationService {
    /**
     * @return the headers that authenticate a request, none when the client can't be authenticated.
     */
    suspend fun getAuthenticationHeaders(): Map<String, String>
}
