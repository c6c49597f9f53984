package com.linkedin.audiencenetwork.core.networking

/**
 * A request that [NetworkService] sends; interceptors may add [headers] before it goes out.
 */
data class HttpRequest(
    val url: String,
    val method: Method = Method.GET,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val body: String? = null,
    val bodyContentType: String? = null
) {
    /**
     * The HTTP methods that the SDK uses.
     */
    enum class Method {
        /**
         * VolleyHttpRequest maps each of these to Volley's method with an exhaustive when.
         */
        GET, POST
    }
}
