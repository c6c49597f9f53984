/*
 * Adapts the SDK's HttpRequest to a Volley request. Volley reads the method, URL, headers and body
 * from it, calls parseNetworkResponse with the raw response, then calls deliverResponse with the
 * parsed value. Any failure, including a parse error, goes through the error listener to
 * listener.onFailure.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * A Volley request made from an [HttpRequest]; the response is parsed as [responseClass] and its
 * outcome goes to [listener].
 */
internal class VolleyHttpRequest<T>(
    private val request: HttpRequest,
    private val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val logger: Logger,
    private val gson: Gson,
    private val ioCoroutineContext: CoroutineContext,
    private val telemetryService: TelemetryService,
) : Request<T>(
    when (request.method) {
        HttpRequest.Method.GET -> Method.GET
        HttpRequest.Method.POST -> Method.POST
    },
    request.url,
    Response.ErrorListener { error ->
        val reason = error.message ?: error.toString()
        // With a network response, its status code is passed on. Otherwise onFailure's default,
        // NO_HTTP_STATUS_CODE (-1), is used; for example, the ParseError built below from an
        // exception carries no response.
        error.networkResponse?.let { listener.onFailure(reason, it.statusCode) } ?: listener.onFailure(reason)
    }
) {
    // Set during parsing and read in deliverResponse, which Volley may run on another thread;
    // @Volatile makes the value visible there.
    @Volatile private var networkResponse: NetworkResponse? = null

    // Returns the request's own map, so headers that interceptors added before queuing are sent.
    override fun getHeaders(): Map<String, String> = request.headers

    // Null when the request has no body; otherwise the text is sent as UTF-8 bytes.
    override fun getBody(): ByteArray? = request.body?.toByteArray()

    // Falls back to Volley's default content type when the request sets none.
    override fun getBodyContentType(): String = request.bodyContentType ?: super.getBodyContentType()

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> =
        try {
            networkResponse = response
            // Decodes with the charset named in the Content-Type header, or UTF-8 when it names
            // none.
            val text = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
            @Suppress("UNCHECKED_CAST")
            val parsed = if (responseClass == JSONObject::class.java) JSONObject(text) as T else gson.fromJson(text, responseClass)
            Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to parse the response of ${request.url} as ${responseClass.simpleName}" }, e)
            Response.error(ParseError(e))
        }

    override fun deliverResponse(response: T) {
        val received = networkResponse
        // Uses status 0 and no headers if no network response was recorded.
        listener.onSuccess(HttpResponse(received?.statusCode ?: 0, response, received?.headers ?: emptyMap()))
    }

    private companion object {
        const val TAG = "VolleyHttpRequest"
    }
}
