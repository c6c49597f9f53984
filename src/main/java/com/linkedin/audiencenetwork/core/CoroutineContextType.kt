package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a coroutine context binding by its role: "DEFAULT_COROUTINE_CONTEXT", "MAIN_COROUTINE_CONTEXT" or "IO_COROUTINE_CONTEXT".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
