/*
 * Answers permission checks from the app's own context.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.pm.PackageManager
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import javax.inject.Inject

/**
 * [CapabilitiesHelper] that asks the app's context.
 */
class CapabilitiesHelperImpl @Inject constructor(
    private val appContext: Context
) : CapabilitiesHelper {
    /**
     * Checks the calling process or this app itself; this implementation never returns null, only
     * true or false.
     */
    override fun isPermissionGranted(permission: String): Boolean? =
        appContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
