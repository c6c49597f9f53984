package com.linkedin.audiencenetwork.core.networking

/**
 * Receives the outcome of a request sent through [NetworkService].
 */
interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    /**
     * @param httpStatusCode the response's status, or [NO_HTTP_STATUS_CODE] when there was no response.
     */
    fun onFailure(reason: String, httpStatusCode: Int = NO_HTTP_STATUS_CODE)

    companion object {
        // Negative, so it can never be mistaken for a real HTTP status.
        const val NO_HTTP_STATUS_CODE = -1
    }
}
