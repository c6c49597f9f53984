package com.linkedin.audiencenetwork.core

/**
 * The source of the current time for the SDK.
 */
interface Clock {
    /**
     * Returns the current instant; ClockImpl reads it from the system clock in milliseconds.
     */
    fun getCurrentTimestamp(): Timestamp
}
