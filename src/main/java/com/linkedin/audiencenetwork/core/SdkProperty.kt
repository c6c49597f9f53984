package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a configuration value of the SDK, such as "CLIENT_API_KEY" or "LAN_SDK_VERSION".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)
