/*
 * Renders the client application id, client version and SDK version as a JSON object in text form.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import javax.inject.Inject
import org.json.JSONObject

/**
 * [LanSdkDataProvider] built from the SDK's properties.
 */
class LanSdkDataProviderImpl @Inject constructor(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientApplicationId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String
) : LanSdkDataProvider {
    /**
     * Rebuilt on each read. The text is valid JSON, which lets HttpRequestGenerator embed it as a
     * nested object rather than as a string.
     */
    override val lanSdkClientInJSONFormat: String
        get() = JSONObject()
            .put("applicationId", clientApplicationId)
            .put("clientVersion", clientVersion)
            .put("sdkVersion", lanSdkVersion)
            .toString()
}
