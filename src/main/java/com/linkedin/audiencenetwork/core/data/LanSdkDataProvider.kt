package com.linkedin.audiencenetwork.core.data

/**
 * Describes this client of the SDK to the SDK's server.
 */
interface LanSdkDataProvider {
    /**
     * A JSON object as text, sent as an action parameter of tracking events.
     */
    val lanSdkClientInJSONFormat: String
}
