package com.linkedin.audiencenetwork.core.networking

import javax.inject.Qualifier

/**
 * Qualifies an [HttpInterceptor] binding by its kind, such as "AUTHENTICATED".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpInterceptorType(val value: String)
