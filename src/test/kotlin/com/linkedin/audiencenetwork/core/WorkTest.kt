/*
 * Tests scheduling and cancelling work through scheduleWork and cancelWork. A request built for
 * LinkedInAudienceNetworkWorker runs the delegate named by the type parameter, passes it the input
 * data, and reports its progress through the returned WorkInfo flow. Scheduling returns null for a
 * request built for another worker class or when no WorkManager is available. doWork fails when
 * the named delegate cannot be used. RecordingDelegate keeps its state in its companion object, so
 * @Before clears it for each test.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanSdkServerStandIn

/** A delegate as another module writes one: records its input and fails when told to. */
class RecordingDelegate(appContext: Context, workerParams: WorkerParameters) :
    CustomizedWorker<RecordingDelegate>(appContext, workerParams) {
    /**
     * Records the payload from the input data and returns failure or success according to the
     * shared flag.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        runs += workerParams.inputData.getString("payload")
        return if (fail) ListenableWorker.Result.failure() else ListenableWorker.Result.success()
    }

    companion object {
        /**
         * A copy-on-write list, because doWork appends from a worker thread while the test thread
         * reads the list.
         */
        val runs = CopyOnWriteArrayList<String?>()
        @Volatile var fail = false
    }
}

/**
 * A plain CoroutineWorker, not LinkedInAudienceNetworkWorker, used to check that scheduling and
 * doWork reject it.
 */
class OtherWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = Result.success()
}

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    /**
     * Clears the companion state so that runs and the failure flag never carry over between tests.
     */
    @Before
    fun reset() {
        RecordingDelegate.runs.clear()
        RecordingDelegate.fail = false
    }

    /**
     * Collects the flow until the first WorkInfo in the given state, throwing if ten seconds pass.
     */
    private fun Flow<WorkInfo>.await(state: WorkInfo.State) = runBlocking { withTimeout(10_000) { first { it.state == state } } }

    /**
     * REPLACE policy with a payload; the !! makes the test fail at once if scheduling returns
     * null.
     */
    private fun oneTimeWork(component: CoreComponent, payload: String) =
        dagger.Lazy { component.workManager() }.scheduleWork<RecordingDelegate>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java), ExistingWorkPolicy.REPLACE,
            component.logcatLogger(), component.liUncaughtExceptionHandler(), Data.Builder().putString("payload", payload)
        )!!

    @Test
    fun oneTimeWorkRunsTheDelegateWithItsInputAndEndsInItsResult() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        // The first run succeeds; with fail set, the second run ends FAILED. The delegate saw both
        // payloads in order.
        oneTimeWork(component, "first").await(WorkInfo.State.SUCCEEDED)
        RecordingDelegate.fail = true
        oneTimeWork(component, "second").await(WorkInfo.State.FAILED)
        assertEquals(listOf("first", "second"), RecordingDelegate.runs)
    }

    @Test
    fun periodicWorkRunsUntilCancelled() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        val workManager = dagger.Lazy { component.workManager() }
        // Fifteen minutes matches WorkManager's minimum periodic interval; UPDATE policy is used
        // for periodic work.
        val flow = workManager.scheduleWork<RecordingDelegate>(
            PeriodicWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java, 15, TimeUnit.MINUTES),
            ExistingPeriodicWorkPolicy.UPDATE, component.logcatLogger(), component.liUncaughtExceptionHandler(),
            Data.Builder().putString("payload", "periodic")
        )!!
        // After its first run, the periodic work returns to ENQUEUED. Cancelling by the delegate
        // type moves it to CANCELLED, and the delegate ran exactly once.
        awaitMain { RecordingDelegate.runs.isNotEmpty() }
        flow.await(WorkInfo.State.ENQUEUED)

        workManager.cancelWork<RecordingDelegate>(component.logcatLogger())
        flow.await(WorkInfo.State.CANCELLED)
        assertEquals(listOf("periodic"), RecordingDelegate.runs)
    }

    @Test
    fun workIsNotScheduledForAnotherWorkerOrWithoutWorkManager() = LanSdkServerStandIn().use { server ->
        val component = startCore(server)
        // Built for OtherWorker, the request is refused with null and a logged message.
        val flow = dagger.Lazy { component.workManager() }.scheduleWork<RecordingDelegate>(
            OneTimeWorkRequest.Builder(OtherWorker::class.java), ExistingWorkPolicy.REPLACE,
            component.logcatLogger(), component.liUncaughtExceptionHandler()
        )
        assertNull(flow)
        assertTrue(logged("must be of type 'LinkedInAudienceNetworkWorker'"))

        // A Lazy that yields no WorkManager also returns null and logs.
        assertNull(
            dagger.Lazy<WorkManager?> { null }.scheduleWork<RecordingDelegate>(
                OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java), ExistingWorkPolicy.REPLACE,
                component.logcatLogger(), component.liUncaughtExceptionHandler()
            )
        )
        assertTrue(logged("'WorkManager' is not available"))
        // Neither refused call ran the delegate.
        assertTrue(RecordingDelegate.runs.isEmpty())
    }

    @Test
    fun doWorkFailsWithoutAKnownDelegate() {
        // Covers a class that does not exist, an empty name, and an existing worker class that is
        // not a CustomizedWorker.
        for (name in listOf("no.such.Delegate", "", OtherWorker::class.java.name)) {
            // The worker is built and run directly without WorkManager, and the name doubles as
            // the assertion message, so a failure shows which case broke.
            val params = WorkerParameters(UUID.randomUUID(), LinkedInAudienceNetworkWorker.getInputDataFor(name, null), emptySet())
            val result = runBlocking { LinkedInAudienceNetworkWorker(application, params).doWork() }
            assertTrue(name, result is ListenableWorker.Result.Failure)
        }
    }
}
