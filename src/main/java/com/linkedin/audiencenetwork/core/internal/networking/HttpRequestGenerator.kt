package com.linkedin.audiencenetwork.core.internal.networking

import android.net.Uri
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the requests for the SDK's server.
 */
object HttpRequestGenerator {
    /**
     * The SDK's server; every generated URL starts with it.
     */
    @Volatile
    var baseUrl: String = "http://localhost"

    /**
     * @param queryTunnelingParameters the query, URL-encoded after [path].
     * @param actionParams the members of the JSON body, each value being JSON text; a value that is
     * not is reported and sent as a string.
     */
    fun generate(
        method: HttpRequest.Method,
        path: String,
        optionalHeaders: Map<String, String>,
        bodyContentType: String,
        queryTunnelingParameters: Map<String, String>,
        actionParams: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    ): HttpRequest {
        // path is appended as is, so it must start with a slash; appendQueryParameter encodes each
        // pair, for example action to submit becomes "?action=submit".
        val url = Uri.parse(baseUrl + path).buildUpon().apply {
            queryTunnelingParameters.forEach { (name, value) -> appendQueryParameter(name, value) }
        }.build().toString()
        val body = JsonObject(
            actionParams.mapValues { (name, value) ->
                try {
                    // Each value is parsed, not quoted, so nested JSON stays an object in the
                    // body.
                    Json.parseToJsonElement(value)
                } catch (e: SerializationException) {
                    liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, { "Action param '$name' is not JSON" }, e)
                    // Reached when the handler returns; the raw text is then sent as a JSON
                    // string.
                    JsonPrimitive(value)
                }
            }
        )
        // The headers are copied into a mutable map so interceptors can add to them.
        return HttpRequest(url, method, optionalHeaders.toMutableMap(), body.toString(), bodyContentType)
    }

    private const val TAG = "HttpRequestGenerator"
}
