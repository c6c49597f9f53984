/*
 * Serializable header for a tracking event; every field except the timestamp, encoded under key
 * "time", has a default.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventHeader(
    val memberId: Int = 0,
    val service: String = "",
    val guid: String = "",
    @SerialName("time") val timestampInMillis: Long,
    val server: String = ""
)
