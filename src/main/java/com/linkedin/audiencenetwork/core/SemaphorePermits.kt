package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a semaphore binding by its number of permits.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SemaphorePermits(val value: Int)
