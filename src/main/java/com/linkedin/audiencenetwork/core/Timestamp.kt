package com.linkedin.audiencenetwork.core

/**
 * One instant, in milliseconds since the epoch.
 */
data class Timestamp(private val timestampInMillis: Long) {
    /**
     * Milliseconds since the epoch, as ClockImpl takes them from System.currentTimeMillis.
     */
    fun getTimestampInMillis(): Long = timestampInMillis
}
