package com.linkedin.audiencenetwork.core

/**
 * Answers what the host app allows the SDK to do.
 */
interface CapabilitiesHelper {
    /**
     * @return whether [permission] is granted, or null when that can't be told.
     */
    fun isPermissionGranted(permission: String): Boolean?
}
