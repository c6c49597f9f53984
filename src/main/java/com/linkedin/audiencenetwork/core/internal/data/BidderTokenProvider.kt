/*
 * Collects a few app and device fields into JSON and Base64-encodes them as the bidder token,
 * working on the given coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.logging.Logger
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds the bidder token: the signals of this app and device as JSON, Base64 encoded.
 */
class BidderTokenProvider(
    private val logger: Logger,
    private val context: Context,
    private val coroutineContext: CoroutineContext
) {
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(coroutineContext) {
        // timeMillis makes two tokens differ even when built on the same device and app.
        val signals = JSONObject()
            .put("packageName", context.packageName)
            .put("osName", "Android")
            .put("osVersion", Build.VERSION.RELEASE)
            .put("deviceModel", Build.MODEL)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timeMillis", System.currentTimeMillis())
        // The unencoded signals are logged only when the logger's level lets debug through.
        logger.debug(TAG, { "fetchBase64EncodedBidderToken() signals: $signals" })
        // Encodes the UTF-8 bytes of the JSON text; NO_WRAP keeps the token on one line, with no
        // line breaks.
        Base64.encodeToString(signals.toString().toByteArray(), Base64.NO_WRAP)
    }

    private companion object {
        const val TAG = "BidderTokenProvider"
    }
}
