/*
 * Supplies timestamps from the device's wall clock.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp
import javax.inject.Inject

/**
 * [Clock] that reads the system clock.
 */
class ClockImpl @Inject constructor() : Clock {
    /**
     * The wall clock can move if the device time is changed.
     */
    override fun getCurrentTimestamp(): Timestamp = Timestamp(System.currentTimeMillis())
}
