package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a binding that belongs to one SDK module, such as "CORE_MODULE".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
