/*
 * Checks that startCore publishes its component as CoreServiceProvider.component and leaves both
 * the core service and the network service initialized.
 */
package com.linkedin.audiencenetwork.core

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanSdkServerStandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initializeBuildsTheComponentAndInitializesItsServices() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        assertSame(component, CoreServiceProvider.component)
        assertTrue(component.coreService().isInitialized())
        assertTrue(component.networkService().isInitialized())
    }
}
